package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** HKDF (RFC 5869) over the HMAC of a hash, through the provider's MAC lookup. */
final class Hkdf {

    private final Mac mac;

    /** @param hashName the JCA name of the hash, e.g. SHA-256 */
    Hkdf(String hashName) throws GeneralSecurityException {
        // The MAC is the HMAC of the hash with the dash dropped, so SHA-256 gives HmacSHA256.
        this.mac = KeyAgreementFactory.getMac("Hmac" + hashName.replace("-", ""));
    }

    /** HKDF-Extract: the pseudo-random key of the input keying material; an empty salt counts as zeros. */
    SecretKey extract(byte[] salt, SecretKey inputKey, String keyAlgorithm) throws InvalidKeyException {
        if (salt == null || salt.length == 0) {
            // RFC 5869 takes a missing salt as HashLen zero bytes, e.g. 32 for HmacSHA256.
            salt = new byte[mac.getMacLength()];
        }
        mac.init(new SecretKeySpec(salt, mac.getAlgorithm()));
        return new SecretKeySpec(mac.doFinal(inputKey.getEncoded()), keyAlgorithm);
    }

    SecretKey extract(SecretKey salt, SecretKey inputKey, String keyAlgorithm) throws InvalidKeyException {
        return extract(salt == null ? null : salt.getEncoded(), inputKey, keyAlgorithm);
    }

    /** HKDF-Expand: length bytes of output keying material from the pseudo-random key and the info. */
    SecretKey deriveKey(SecretKey prk, byte[] info, int length, String keyAlgorithm) throws InvalidKeyException {
        // The block counter is one byte, so there are at most 255 blocks: 8160 bytes for SHA-256.
        if (length > 255 * mac.getMacLength()) {
            throw new IllegalArgumentException("HKDF can't expand to " + length + " bytes");
        }
        mac.init(prk);
        byte[] output = new byte[length];
        byte[] block = new byte[0];
        // T(i) = HMAC(prk, T(i-1) | info | i), with T(0) empty. Under SHA-256, 48 bytes take one
        // full block and 16 bytes of a second.
        for (int offset = 0, i = 1; offset < length; offset += block.length, i++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            System.arraycopy(block, 0, output, offset, Math.min(block.length, length - offset));
        }
        return new SecretKeySpec(output, keyAlgorithm);
    }
}
