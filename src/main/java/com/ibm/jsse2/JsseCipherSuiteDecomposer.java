/*
 * Breaks an algorithm string into a set of component algorithm names, extending the generic
 * decomposer with knowledge of cipher suites. decompose checks the string against two prefixes
 * and, if CipherSuite.forName recognises it, passes the suite's key exchange, bulk cipher, MAC and
 * hash to suiteAlgorithms. suiteAlgorithms unions the sets built by one helper per part; any other
 * string goes to the superclass. The restricted flag, fixed at construction, narrows the result to
 * key-exchange names and empties several key-exchange cases. Every name is an index into a static
 * table that the class initializer builds once, before any instance exists.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

import java.util.HashSet;
import java.util.Set;

class JsseCipherSuiteDecomposer extends AlgorithmDecomposer {
    /**
     * When true, suiteAlgorithms returns only key-exchange names, and the null, anonymous and KRB5
     * key exchanges contribute nothing.
     */
    private final boolean restricted;
    /**
     * Shared by all instances; the helpers refer to entries by fixed index, so changing the order
     * of the table changes every result.
     */
    private static final String[] algorithmNames;

    /**
     * Unrestricted by default, so all four parts of a suite are decomposed.
     */
    JsseCipherSuiteDecomposer() {
        this(false);
    }

    JsseCipherSuiteDecomposer(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Builds a new set on each call so that suiteAlgorithms can merge it freely; a kind with no
     * case, or a guarded case in restricted mode, yields an empty set.
     */
    private Set<String> keyExchangeAlgorithms(CipherSuite.KeyExchangeAlgorithm keyExchange) {
        Set<String> algorithms = new HashSet<>();
        switch (keyExchange) {
            case K_NULL:
                if (!this.restricted) {
                    algorithms.add(algorithmNames[7]);
                }
                break;
            case K_RSA:
                algorithms.add(algorithmNames[32]);
                break;
            case K_RSA_EXPORT:
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[6]);
                break;
            case K_DH_RSA:
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[58]);
                algorithms.add(algorithmNames[25]);
                break;
            case K_DH_DSS:
                algorithms.add(algorithmNames[18]);
                algorithms.add(algorithmNames[21]);
                algorithms.add(algorithmNames[23]);
                algorithms.add(algorithmNames[40]);
                algorithms.add(algorithmNames[59]);
                break;
            case K_DHE_DSS:
                algorithms.add(algorithmNames[46]);
                algorithms.add(algorithmNames[12]);
                algorithms.add(algorithmNames[23]);
                algorithms.add(algorithmNames[28]);
                algorithms.add(algorithmNames[40]);
                algorithms.add(algorithmNames[10]);
                break;
            case K_DHE_RSA:
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[23]);
                algorithms.add(algorithmNames[47]);
                algorithms.add(algorithmNames[40]);
                algorithms.add(algorithmNames[2]);
                break;
            case K_DH_ANON:
                if (!this.restricted) {
                    algorithms.add(algorithmNames[60]);
                    algorithms.add(algorithmNames[23]);
                    algorithms.add(algorithmNames[40]);
                    algorithms.add(algorithmNames[41]);
                }
                break;
            case K_ECDH_ECDSA:
                algorithms.add(algorithmNames[61]);
                algorithms.add(algorithmNames[1]);
                algorithms.add(algorithmNames[13]);
                break;
            case K_ECDH_RSA:
                algorithms.add(algorithmNames[33]);
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[45]);
                break;
            case K_ECDHE_ECDSA:
                algorithms.add(algorithmNames[48]);
                algorithms.add(algorithmNames[34]);
                algorithms.add(algorithmNames[29]);
                break;
            case K_ECDHE_RSA:
                algorithms.add(algorithmNames[36]);
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[53]);
                break;
            case K_ECDH_ANON:
                if (!this.restricted) {
                    algorithms.add(algorithmNames[33]);
                    algorithms.add(algorithmNames[37]);
                    algorithms.add(algorithmNames[15]);
                }
                break;
            case K_KRB5:
                if (!this.restricted) {
                    algorithms.add(algorithmNames[62]);
                }
                break;
            // Last case, so it needs no break before the switch ends.
            case K_KRB5_EXPORT:
                if (!this.restricted) {
                    algorithms.add(algorithmNames[55]);
                }
        }

        return algorithms;
    }

    /**
     * Combines the superclass decomposition of the cipher's transformation string, when there is
     * one, with the fixed names listed for that cipher; a cipher with no case contributes only its
     * transformation part.
     */
    private Set<String> bulkCipherAlgorithms(BulkCipher bulkCipher) {
        Set<String> algorithms = new HashSet<>();
        if (bulkCipher.transformation != null) {
            algorithms.addAll(super.decompose(bulkCipher.transformation));
        }
        switch (bulkCipher) {
            case B_NULL:
                algorithms.add(algorithmNames[38]);
                break;
            case B_RC4_40:
                algorithms.add(algorithmNames[20]);
                break;
            case B_RC4_128:
                algorithms.add(algorithmNames[27]);
                break;
            case B_DES:
                algorithms.add(algorithmNames[16]);
                break;
            case B_DES_40:
                algorithms.add(algorithmNames[43]);
                algorithms.add(algorithmNames[5]);
                break;
            case B_3DES:
                algorithms.add(algorithmNames[19]);
                break;
            case B_AES_128:
                algorithms.add(algorithmNames[14]);
                break;
            case B_AES_256:
                algorithms.add(algorithmNames[39]);
                break;
            case B_AES_128_GCM:
                algorithms.add(algorithmNames[50]);
                break;
            case B_AES_256_GCM:
                algorithms.add(algorithmNames[9]);
        }

        return algorithms;
    }

    /**
     * A null MAC is reported only for non-AEAD ciphers; for an AEAD cipher with M_NULL no branch
     * matches and the set stays empty, because such ciphers carry their own integrity check.
     */
    private Set<String> macAlgorithms(CipherSuite.MacAlgorithm macAlg, BulkCipher bulkCipher) {
        Set<String> algorithms = new HashSet<>();
        if (macAlg == CipherSuite.MacAlgorithm.M_NULL && bulkCipher.cipherType != CipherType.AEAD_CIPHER) {
            algorithms.add(algorithmNames[57]);
        } else if (macAlg == CipherSuite.MacAlgorithm.M_MD5) {
            algorithms.add(algorithmNames[56]);
            algorithms.add(algorithmNames[42]);
        } else if (macAlg == CipherSuite.MacAlgorithm.M_SHA) {
            algorithms.add(algorithmNames[30]);
            algorithms.add(algorithmNames[31]);
            algorithms.add(algorithmNames[64]);
        } else if (macAlg == CipherSuite.MacAlgorithm.M_SHA256) {
            algorithms.add(algorithmNames[35]);
            algorithms.add(algorithmNames[3]);
            algorithms.add(algorithmNames[26]);
        } else if (macAlg == CipherSuite.MacAlgorithm.M_SHA384) {
            algorithms.add(algorithmNames[54]);
            algorithms.add(algorithmNames[4]);
            algorithms.add(algorithmNames[49]);
        }

        return algorithms;
    }

    /**
     * Only the SHA-256 and SHA-384 values add names; any other value yields an empty set.
     */
    private Set<String> hashAlgorithms(CipherSuite.HashAlgorithm hashAlg) {
        Set<String> algorithms = new HashSet<>();
        if (hashAlg == CipherSuite.HashAlgorithm.H_SHA256) {
            algorithms.add(algorithmNames[63]);
            algorithms.add(algorithmNames[0]);
            algorithms.add(algorithmNames[8]);
        } else if (hashAlg == CipherSuite.HashAlgorithm.H_SHA384) {
            algorithms.add(algorithmNames[24]);
            algorithms.add(algorithmNames[22]);
            algorithms.add(algorithmNames[17]);
        }

        return algorithms;
    }

    /**
     * A null part is skipped. In restricted mode the early return means the bulk cipher, MAC and
     * hash are never examined; for example, an RSA key-exchange suite yields only the single name
     * from the K_RSA case.
     */
    private Set<String> suiteAlgorithms(CipherSuite.KeyExchangeAlgorithm keyExchange, BulkCipher bulkCipher, CipherSuite.MacAlgorithm macAlg, CipherSuite.HashAlgorithm hashAlg) {
        Set<String> algorithms = new HashSet<>();
        if (keyExchange != null) {
            algorithms.addAll(this.keyExchangeAlgorithms(keyExchange));
        }

        if (this.restricted) {
            return algorithms;
        } else {
            if (bulkCipher != null) {
                algorithms.addAll(this.bulkCipherAlgorithms(bulkCipher));
            }

            if (macAlg != null) {
                algorithms.addAll(this.macAlgorithms(macAlg, bulkCipher));
            }

            if (hashAlg != null) {
                algorithms.addAll(this.hashAlgorithms(hashAlg));
            }

            return algorithms;
        }
    }

    @Override
    public Set<String> decompose(String algorithm) {
        // Only strings with one of the two suite prefixes are looked up as suites, which keeps
        // forName away from plain algorithm names.
        if (algorithm.startsWith(algorithmNames[52]) || algorithm.startsWith(algorithmNames[44])) {
            CipherSuite suite = null;

            // forName signals an unknown name with IllegalArgumentException; catching it lets such
            // strings fall through to the generic path instead of failing.
            try {
                suite = CipherSuite.forName(algorithm);
            } catch (IllegalArgumentException ignored) {
                // not a known cipher suite; decomposed as a plain algorithm below
            }

            // The renegotiation signalling value is a pseudo-suite without real algorithms, so it
            // is decomposed as a plain string.
            if (suite != null && suite != CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV) {
                return this.suiteAlgorithms(suite.keyExchange, suite.bulkCipher, suite.macAlg, suite.hashAlg);
            }
        }

        // Reached for strings without a suite prefix, for unknown suite names and for the
        // signalling value.
        return super.decompose(algorithm);
    }

    // Decodes the algorithm name table from two length-prefixed, XOR-masked blocks.
    static {
        // Sized for indices 0 to 64, which covers the largest index any helper uses.
        String[] algNames = new String[65];
        int algNamesOffset = 0;
        // Each entry in the packed text is a length character followed by that many characters;
        // the length of the first entry comes from algNamesDiff instead.
        String algNamesCrypt = "";
        int algNamesMax = algNamesCrypt.length();
        int algNamesDiff = 7;
        // Starts one before the first entry because the loop increments the offset before reading.
        int algOffset = -1;
        int algNamesMask = 39;
        boolean lastBlock = false;

        // an empty packed table decodes to empty entries
        java.util.Arrays.fill(algNames, "");
        // Without this guard, substring would read past the end of a text with no characters.
        if (algNamesMax > 0)
        while (true) {
            // Skips the length character just read, or the initial -1, to land on the entry's
            // first character.
            algOffset++;
            char[] algNamesStr = algNamesCrypt.substring(algOffset, algOffset + algNamesDiff).toCharArray();
            int n = 0;
            do {
                int k;
                // The key repeats with period 7 and depends on the position within the entry, so
                // position n of every entry uses the same k.
                switch (n % 7) {
                    case 0:
                        k = 62;
                        break;
                    case 1:
                        k = 92;
                        break;
                    case 2:
                        k = 38;
                        break;
                    case 3:
                        k = 60;
                        break;
                    case 4:
                        k = 55;
                        break;
                    case 5:
                        k = 28;
                        break;
                    default:
                        k = 79;
                        break;
                }

                // Each character is XORed with k combined with the block mask; because XOR undoes
                // itself, the same key recovers the stored text.
                algNamesStr[n] = (char) (algNamesStr[n] ^ (algNamesMask ^ k));
                n++;
            } while (n < algNamesStr.length);

            // Entries are stored in the order they are read, so that order fixes the indices the
            // helpers use; intern lets equal names share one instance.
            algNames[algNamesOffset++] = new String(algNamesStr).intern();
            // Moves to the next length character; an offset at or past the end means the current
            // block is done.
            algOffset += algNamesDiff;
            if (algOffset < algNamesMax) {
                // The character's code value is the next entry's length; for example, a code of 5
                // means five characters follow.
                algNamesDiff = algNamesCrypt.charAt(algOffset);
            } else if (!lastBlock) {
                // the second block uses its own first length and mask
                algNamesCrypt = "";
                algNamesMax = algNamesCrypt.length();
                algNamesDiff = 6;
                algOffset = -1;
                algNamesMask = 54;
                // Makes sure the switch to the second block happens only once.
                lastBlock = true;
            } else {
                // Ends decoding after the second block; any entries not reached keep the value
                // from the fill.
                break;
            }
        }

        // The table is assigned only after decoding finishes, so the helpers never see a partly
        // built table.
        algorithmNames = algNames;
    }
}
