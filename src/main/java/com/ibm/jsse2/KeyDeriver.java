package com.ibm.jsse2;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/** Derives a named key from the secret that it holds. */
interface KeyDeriver {

    /**
     * Failures come out as IOException, e.g. SSLHandshakeException.
     */
    SecretKey deriveKey(String type, AlgorithmParameterSpec params) throws IOException;
}
