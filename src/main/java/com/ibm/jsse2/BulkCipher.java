package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.ProviderException;

import javax.crypto.Cipher;

/** The bulk ciphers of the cipher suites, with the JCA transformation of each. */
enum BulkCipher {
    /**
     * B_NULL has no transformation. The 40-bit variants share the transformation of their
     * full-strength forms, so only the constant tells them apart.
     */
    B_NULL(null, CipherType.NULL_CIPHER),
    B_RC4_40("RC4", CipherType.STREAM_CIPHER),
    B_RC4_128("RC4", CipherType.STREAM_CIPHER),
    B_DES("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_DES_40("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_3DES("DESede/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_256("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER),
    B_AES_128_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER),
    B_AES_256_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER);

    final String transformation;
    final CipherType cipherType;

    BulkCipher(String transformation, CipherType cipherType) {
        this.transformation = transformation;
        this.cipherType = cipherType;
    }

    /** A new cipher for this bulk cipher, through the provider's lookups; none (null) for B_NULL. */
    Cipher create() {
        if (transformation == null) {
            return null;
        }
        // Each call gives a new Cipher; a failed lookup comes out as the unchecked
        // ProviderException.
        try {
            return KeyAgreementFactory.getCipher(transformation);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
