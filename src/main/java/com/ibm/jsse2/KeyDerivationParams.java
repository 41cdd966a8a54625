package com.ibm.jsse2;

import java.security.SecureRandom;

/** What a new key schedule stage is derived with: a fresh nonce, when one is asked for. */
final class KeyDerivationParams {

    private static final int NONCE_LENGTH = 32;

    private final byte[] nonce;

    KeyDerivationParams(boolean withNonce, SecureRandom random) {
        this.nonce = new byte[withNonce ? NONCE_LENGTH : 0];
        // Without a nonce the array is empty and nextBytes fills nothing. random must be non-null
        // either way.
        random.nextBytes(nonce);
    }

    byte[] getNonce() {
        return nonce.clone();
    }
}
