package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

/**
 * TLS 1.3's Derive-Secret over an empty transcript (RFC 8446, section 7.1): HKDF-Expand-Label of
 * the secret, the label and the hash of no messages, as long as the suite's hash.
 */
final class HkdfLabelDeriver implements KeyDeriver {

    private final HandshakeParams params;
    private final SecretKey secret;

    HkdfLabelDeriver(HandshakeParams params, SecretKey secret) {
        this.params = params;
        this.secret = secret;
    }

    @Override
    public SecretKey deriveKey(String label, AlgorithmParameterSpec unused) throws IOException {
        // params.cipherSuite must be set, because its hash picks the digest, the HMAC and the
        // output length.
        CipherSuite.HashAlgorithm hash = params.cipherSuite.hashAlg;
        try {
            // digest() with no input gives the hash of the empty string, which is the transcript
            // hash of no messages.
            byte[] emptyHash = KeyAgreementFactory.getMessageDigest(hash.name).digest();
            byte[] info = HkdfLabel.encode(label.getBytes(StandardCharsets.ISO_8859_1), emptyHash, hash.hashLength);
            // The label doubles as the result's key algorithm.
            return new Hkdf(hash.name).deriveKey(secret, info, hash.hashLength, label);
        } catch (GeneralSecurityException e) {
            throw new SSLHandshakeException("HKDF derivation failed: " + e);
        }
    }
}
