package com.ibm.jsse2;

/** How a bulk cipher protects a record. */
enum CipherType {
    /**
     * Only B_NULL is a NULL_CIPHER, and the GCM bulk ciphers are the AEAD ones.
     */
    NULL_CIPHER,
    STREAM_CIPHER,
    BLOCK_CIPHER,
    AEAD_CIPHER
}
