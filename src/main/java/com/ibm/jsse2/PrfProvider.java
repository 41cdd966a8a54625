package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * The TLS pseudo-random function of a version before TLS 1.3: P_MD5 xor P_SHA1 for TLS 1.0 and 1.1
 * (RFC 2246, section 5), P_hash of the suite's hash for TLS 1.2 (RFC 5246, section 5).
 */
final class PrfProvider {

    /** The length of a master secret, which is what the PRF derives here. */
    private static final int SECRET_LENGTH = 48;

    /**
     * True for TLS 1.0 and 1.1, whose PRF splits the secret between HMAC-MD5 and HMAC-SHA1. False
     * for TLS 1.2, which uses the suite's single hash.
     */
    private final boolean splitHashes;

    private PrfProvider(boolean splitHashes) {
        this.splitHashes = splitHashes;
    }

    /** The PRF of that version, or null for a version that has none (SSL 3.0, TLS 1.3). */
    static PrfProvider forVersion(ProtocolVersion version) {
        if (version == ProtocolVersion.TLS10 || version == ProtocolVersion.TLS11) {
            return new PrfProvider(true);
        }
        return version == ProtocolVersion.TLS12 ? new PrfProvider(false) : null;
    }

    /**
     * A deriver of PRF(secret, label, seed): the label is the key type asked for, and the seed the
     * bytes of the IvParameterSpec given with it (none when no spec is given).
     */
    KeyDeriver createKeyDeriver(HandshakeParams params, SecretKey secret) {
        return (label, spec) -> {
            // With no spec the seed is empty, so the PRF runs on the label alone.
            byte[] seed = spec == null ? new byte[0] : ((IvParameterSpec) spec).getIV();
            // ISO-8859-1 gives one byte per character of an ASCII label.
            byte[] labelAndSeed = concat(label.getBytes(StandardCharsets.ISO_8859_1), seed);
            byte[] key = secret.getEncoded();
            try {
                if (!splitHashes) {
                    return new SecretKeySpec(pHash(params.cipherSuite.hashAlg.name, key, labelAndSeed), label);
                }
                // The halves overlap by one byte when the length is odd. 48 bytes give 0..23 and
                // 24..47; 47 bytes give 0..23 and 23..46.
                int half = (key.length + 1) / 2;
                byte[] md5 = pHash("MD5", Arrays.copyOfRange(key, 0, half), labelAndSeed);
                byte[] sha1 = pHash("SHA1", Arrays.copyOfRange(key, key.length - half, key.length), labelAndSeed);
                // Both outputs are SECRET_LENGTH bytes long, so the xor covers every byte.
                for (int i = 0; i < md5.length; i++) {
                    md5[i] ^= sha1[i];
                }
                return new SecretKeySpec(md5, label);
            } catch (GeneralSecurityException e) {
                // initCause returns Throwable, hence the cast back to a checked IOException.
                throw (IOException) new SSLHandshakeException("PRF failed").initCause(e);
            }
        };
    }

    /** P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ..., A(i) = HMAC(secret, A(i-1)). */
    private static byte[] pHash(String hashName, byte[] secret, byte[] seed) throws GeneralSecurityException {
        // A name such as "SHA-256" becomes "HmacSHA256".
        Mac mac = KeyAgreementFactory.getMac("Hmac" + hashName.replace("-", ""));
        mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
        byte[] output = new byte[SECRET_LENGTH];
        // A(0) is the seed itself.
        byte[] a = seed;
        // The last block is cut to fit 48 bytes. SHA-256's 32-byte blocks take two rounds, the
        // second copying 16. SHA-1's 20-byte blocks take three, the last copying 8.
        for (int offset = 0; offset < output.length; ) {
            a = mac.doFinal(a);
            byte[] block = mac.doFinal(concat(a, seed));
            int n = Math.min(block.length, output.length - offset);
            System.arraycopy(block, 0, output, offset, n);
            offset += n;
        }
        return output;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
