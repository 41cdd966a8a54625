/*
 * Lists the named cipher suites as enum constants, each holding its key exchange, bulk cipher, MAC
 * and hash as enum values, which code reads after finding a suite by its exact standard name
 * through forName. The constants are grouped by key exchange, and the signalling suite comes last
 * with null in all four fields.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.BulkCipher.*;
import static com.ibm.jsse2.CipherSuite.HashAlgorithm.*;
import static com.ibm.jsse2.CipherSuite.KeyExchangeAlgorithm.*;
import static com.ibm.jsse2.CipherSuite.MacAlgorithm.*;

/**
 * The cipher suites that the provider names, each with its key exchange, bulk cipher, MAC and
 * PRF / HKDF hash as the TLS cipher suite registry gives them. A suite's constant is its standard name.
 */
enum CipherSuite {
    /**
     * TLS 1.3 suites name no key exchange, so they carry K_NULL, and their cipher is AES-GCM, an
     * AEAD cipher, so their MAC is M_NULL.
     */
    TLS_AES_256_GCM_SHA384(K_NULL, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_AES_128_GCM_SHA256(K_NULL, B_AES_128_GCM, M_NULL, H_SHA256),

    /**
     * Every GCM suite has M_NULL as its MAC, because GCM authenticates the record itself; the hash
     * follows the name's suffix, so _SHA384 gives H_SHA384.
     */
    TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(K_ECDHE_ECDSA, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(K_ECDHE_ECDSA, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384(K_ECDHE_RSA, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(K_ECDHE_RSA, B_AES_128_GCM, M_NULL, H_SHA256),
    /**
     * CBC suites carry a separate MAC that matches the name's suffix, so _SHA384 gives both
     * M_SHA384 and H_SHA384.
     */
    TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384(K_ECDHE_ECDSA, B_AES_256, M_SHA384, H_SHA384),
    TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256(K_ECDHE_ECDSA, B_AES_128, M_SHA256, H_SHA256),
    TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384(K_ECDHE_RSA, B_AES_256, M_SHA384, H_SHA384),
    TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(K_ECDHE_RSA, B_AES_128, M_SHA256, H_SHA256),
    /**
     * Suites whose name ends in plain _SHA get M_SHA as their MAC but H_SHA256 as their hash,
     * because only names ending in SHA384 get H_SHA384.
     */
    TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(K_ECDHE_ECDSA, B_AES_128, M_SHA, H_SHA256),
    TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(K_ECDHE_RSA, B_AES_128, M_SHA, H_SHA256),
    TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA(K_ECDHE_RSA, B_3DES, M_SHA, H_SHA256),
    TLS_ECDHE_RSA_WITH_RC4_128_SHA(K_ECDHE_RSA, B_RC4_128, M_SHA, H_SHA256),
    TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA(K_ECDH_ECDSA, B_AES_128, M_SHA, H_SHA256),
    TLS_ECDH_RSA_WITH_AES_128_CBC_SHA(K_ECDH_RSA, B_AES_128, M_SHA, H_SHA256),
    TLS_ECDH_anon_WITH_AES_128_CBC_SHA(K_ECDH_ANON, B_AES_128, M_SHA, H_SHA256),

    TLS_DHE_RSA_WITH_AES_256_GCM_SHA384(K_DHE_RSA, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_DHE_RSA_WITH_AES_128_GCM_SHA256(K_DHE_RSA, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_DHE_DSS_WITH_AES_128_GCM_SHA256(K_DHE_DSS, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_DHE_RSA_WITH_AES_128_CBC_SHA(K_DHE_RSA, B_AES_128, M_SHA, H_SHA256),
    TLS_DHE_DSS_WITH_AES_128_CBC_SHA(K_DHE_DSS, B_AES_128, M_SHA, H_SHA256),
    TLS_DH_RSA_WITH_AES_128_CBC_SHA(K_DH_RSA, B_AES_128, M_SHA, H_SHA256),
    TLS_DH_DSS_WITH_AES_128_CBC_SHA(K_DH_DSS, B_AES_128, M_SHA, H_SHA256),
    TLS_DH_anon_WITH_AES_128_CBC_SHA(K_DH_ANON, B_AES_128, M_SHA, H_SHA256),

    TLS_RSA_WITH_AES_256_GCM_SHA384(K_RSA, B_AES_256_GCM, M_NULL, H_SHA384),
    TLS_RSA_WITH_AES_128_GCM_SHA256(K_RSA, B_AES_128_GCM, M_NULL, H_SHA256),
    TLS_RSA_WITH_AES_256_CBC_SHA256(K_RSA, B_AES_256, M_SHA256, H_SHA256),
    TLS_RSA_WITH_AES_128_CBC_SHA256(K_RSA, B_AES_128, M_SHA256, H_SHA256),
    TLS_RSA_WITH_AES_256_CBC_SHA(K_RSA, B_AES_256, M_SHA, H_SHA256),
    TLS_RSA_WITH_AES_128_CBC_SHA(K_RSA, B_AES_128, M_SHA, H_SHA256),
    SSL_RSA_WITH_3DES_EDE_CBC_SHA(K_RSA, B_3DES, M_SHA, H_SHA256),
    SSL_RSA_WITH_RC4_128_SHA(K_RSA, B_RC4_128, M_SHA, H_SHA256),
    SSL_RSA_WITH_RC4_128_MD5(K_RSA, B_RC4_128, M_MD5, H_SHA256),
    SSL_RSA_WITH_DES_CBC_SHA(K_RSA, B_DES, M_SHA, H_SHA256),
    SSL_RSA_EXPORT_WITH_RC4_40_MD5(K_RSA_EXPORT, B_RC4_40, M_MD5, H_SHA256),
    SSL_RSA_EXPORT_WITH_DES40_CBC_SHA(K_RSA_EXPORT, B_DES_40, M_SHA, H_SHA256),
    /**
     * B_NULL suites still carry a MAC, but BulkCipher.create returns null for them, so no Cipher
     * is built.
     */
    TLS_RSA_WITH_NULL_SHA256(K_RSA, B_NULL, M_SHA256, H_SHA256),
    SSL_RSA_WITH_NULL_SHA(K_RSA, B_NULL, M_SHA, H_SHA256),
    TLS_KRB5_WITH_3DES_EDE_CBC_SHA(K_KRB5, B_3DES, M_SHA, H_SHA256),
    TLS_KRB5_EXPORT_WITH_RC4_40_SHA(K_KRB5_EXPORT, B_RC4_40, M_SHA, H_SHA256),

    /** The signalling suite of secure renegotiation (RFC 5746): it names no algorithms. */
    TLS_EMPTY_RENEGOTIATION_INFO_SCSV(null, null, null, null);

    /** Whether a server context starts its handshake itself (see ServerHandshakeContext.performHandshake). */
    static boolean kickstartEnabled = false;

    /**
     * All four fields are null only for TLS_EMPTY_RENEGOTIATION_INFO_SCSV, so code that reads them
     * from an arbitrary suite must expect null.
     */
    final KeyExchangeAlgorithm keyExchange;
    final BulkCipher bulkCipher;
    final MacAlgorithm macAlg;
    final HashAlgorithm hashAlg;

    CipherSuite(KeyExchangeAlgorithm keyExchange, BulkCipher bulkCipher, MacAlgorithm macAlg, HashAlgorithm hashAlg) {
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.macAlg = macAlg;
        this.hashAlg = hashAlg;
    }

    /** The suite of that standard name; IllegalArgumentException for a name that isn't one. */
    static CipherSuite forName(String name) {
        // Enum.valueOf matches the name exactly and case-sensitively, so TLS_AES_128_GCM_SHA256
        // resolves, a lower-case spelling throws, and a null name throws NullPointerException.
        return valueOf(name);
    }

    /**
     * K_NULL is the key exchange of the TLS 1.3 suites only.
     */
    enum KeyExchangeAlgorithm {
        K_NULL, K_RSA, K_RSA_EXPORT, K_DH_RSA, K_DH_DSS, K_DHE_DSS, K_DHE_RSA, K_DH_ANON,
        K_ECDH_ECDSA, K_ECDH_RSA, K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_ANON, K_KRB5, K_KRB5_EXPORT
    }

    /**
     * M_NULL is the MAC of the AES-GCM suites only.
     */
    enum MacAlgorithm {
        M_NULL, M_MD5, M_SHA, M_SHA256, M_SHA384
    }

    /** The hash of a suite's PRF (TLS 1.2) or HKDF (TLS 1.3), by its JCA name. */
    enum HashAlgorithm {
        /**
         * hashLength is the digest size in bytes, and HkdfLabelDeriver uses it as the length of
         * each derived key, so SHA-384 suites get 48-byte secrets.
         */
        H_SHA256("SHA-256", 32),
        H_SHA384("SHA-384", 48);

        /**
         * Hkdf builds the HMAC name from this name by dropping the hyphen, so SHA-384 becomes
         * HmacSHA384.
         */
        final String name;
        final int hashLength;

        HashAlgorithm(String name, int hashLength) {
            this.name = name;
            this.hashLength = hashLength;
        }
    }
}
