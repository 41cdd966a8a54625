/*
 * Checks the first certificate of a chain against a named usage. It tests key usage bits, extended
 * key usage OIDs and a further CertificateUsageUtil check, then rejects the chain if any critical
 * extension is still unaccepted. A checker gets a usage name from create and keeps it for its
 * life. checkChain picks one of four check routines from that name. Each routine throws
 * CertificateUsageException on a failed test and removes the critical extension OIDs it accepts
 * from a shared set. Afterwards each CertificateCheckListener in
 * CertificateCheckListener.listeners is given the usage and chain. Every name and OID the checks
 * compare against comes from a string table built once in the static initializer.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Instances hold no mutable state, so one checker can run checkChain repeatedly for the same
 * usage.
 */
class CertificateUsageChecker {
    
    /**
     * These OID fields are filled from the decoded table at the end of the static initializer;
     * only oidA is read by the checks.
     */
    private static final String oidA;
    private static final String oidB;
    private static final String oidC;
    private static final String oidD;
    private static final String oidE;
    private static final String oidF;
    private static final String oidG;
    private static final String oidH;
    private static final String oidI;
    private static final String oidJ;
    private static final String oidK;
    private static final String oidL;
    
    /**
     * Indexes into the array from X509Certificate.getKeyUsage, which follows the X.509 KeyUsage
     * bit order: 0 digitalSignature, 2 keyEncipherment, 4 keyAgreement.
     */
    private static final int digitalSignatureBit = 0;
    private static final int keyEnciphermentBit = 2;
    private static final int keyAgreementBit = 4;
    
    /**
     * Fixed-size lists from Arrays.asList; checkUsageType maps a handshake type string to the key
     * usage bit it needs.
     */
    private static final Collection<String> digitalSignatureTypes;
    private static final Collection<String> keyEnciphermentTypes;
    private static final Collection<String> keyAgreementTypes;
    
    /**
     * Usage name compared by checkChain and checkIntermediate to choose which checks run.
     */
    private final String usage;
    private final String label;

    /**
     * Decoded table every check reads; it must be assigned before any of the OID or type fields
     * below it.
     */
    private static final String[] strings;
    
    private CertificateUsageChecker(String label, String usage) {
        this.label = label;
        this.usage = usage;
    }
    
    static CertificateUsageChecker create(String label, String usage) {
        return new CertificateUsageChecker(label,usage);
    }
    
    /**
     * Only chain[0] is inspected, and an empty array fails with ArrayIndexOutOfBoundsException.
     * The usage at strings[48] skips all checks and the listeners too. The usage at strings[30]
     * needs handshakeSource to be a String, or the cast throws ClassCastException.
     */
    void checkChain(X509Certificate[] chain, Object handshakeSource,
            boolean isClient) throws CertificateException {
        if (usage.equals(strings[48]))
            return;
        Set<String> criticalOids = criticalOids(chain[0]);
        if (usage.equals(strings[30])) {
            checkUsageType(chain[0], (String)handshakeSource, criticalOids);
        } else if (usage.equals(strings[20]))
            checkSigningCertificate(chain[0], criticalOids);
        else if (usage.equals(strings[8]))
            checkIntermediate(chain[0], criticalOids);
        else if (usage.equals(strings[38]))
            checkIntermediate(chain[0], criticalOids);
        else if (usage.equals(strings[13]))
            checkIntermediate(chain[0], criticalOids);
        else if (usage.equals(strings[3]))
            checkLeaf(chain[0], criticalOids);
        else {
            // An unknown usage name fails before any critical extension or listener handling.
            throw new CertificateException(strings[29] + usage);
        }
        // For clients the ignorable critical OID is dropped again, so it never reaches the final
        // emptiness test.
        if (isClient)
            removeIgnoredCritical(criticalOids);
        // Any critical OID no check removed rejects the chain; the message is the set's toString,
        // for example "[x, y]".
        if (!criticalOids.isEmpty())
            throw new CertificateException(criticalOids.toString());
        // Listeners run only after every check has passed and in list order; an exception from one
        // stops the rest.
        for (CertificateCheckListener listener : CertificateCheckListener.listeners) {
            listener.check(usage, chain);
        }
    }

    /**
     * getCriticalExtensionOIDs returns null when the certificate has no critical extensions, so an
     * empty set stands in. Removing from it then finds nothing.
     */
    private Set<String> criticalOids(X509Certificate cert) {
        Set<String> oids = cert.getCriticalExtensionOIDs();
        if (oids == null)
            oids = Collections.<String> emptySet();
        return oids;
    }

    private void removeIgnoredCritical(Set<String> criticalOids) throws CertificateException {
        criticalOids.remove(strings[10]);
    }
    
    /**
     * A certificate without the extended key usage extension passes, because the list is null.
     * Otherwise it passes if it lists the requested OID or the entry strings[60]. criticalOids is
     * not read here.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert,
            Set<String> criticalOids, String usageType)
            throws CertificateException {
        List<String> extKeyUsages = cert.getExtendedKeyUsage();
        if (extKeyUsages == null)
            return true;
        if (!extKeyUsages.contains(usageType) && !extKeyUsages.contains(strings[60]))
            return false;
        return true;
    }

    /**
     * A missing key usage extension passes. An array too short for the bit fails: length 3 asked
     * for bit 4 gives false.
     */
    private boolean hasKeyUsage(X509Certificate cert, int bit)
            throws CertificateException {
        boolean[] keyUsages = cert.getKeyUsage();
        if (keyUsages == null)
            return true;
        if (keyUsages.length <= bit)
            return false;
        if (!keyUsages[bit])
            return false;
        return true;
    }

    private void checkSigningCertificate(X509Certificate cert,
            Set<String> criticalOids) throws CertificateException {
        if (!hasKeyUsage(cert, digitalSignatureBit)) {
            throw new CertificateUsageException
                (strings[31], CertificateUsageException.type, cert);
        }
        // The extended key usage test comes after the key usage test, so a certificate failing
        // both reports the key usage message.
        if (!hasExtendedKeyUsage(cert, criticalOids, strings[40])) { 
            throw new CertificateUsageException
                (strings[18], CertificateUsageException.type, cert);            
        }
        if (!CertificateUsageUtil.check(cert, strings[41])) {
            throw new CertificateUsageException
                (strings[28], CertificateUsageException.type, cert);            
        }
        // Only after all three tests pass are the accepted critical OIDs removed; on a throw the
        // set is left as it was.
        criticalOids.remove(strings[21]);
        criticalOids.remove(oidA);
        criticalOids.remove(strings[54]);
        removeIgnoredCritical(criticalOids);
    }

    /**
     * usageType picks the required key usage bit. The lists are tried in order: key encipherment,
     * then digital signature, then key agreement. A type in none of them throws a plain
     * CertificateException naming the type.
     */
    private void checkUsageType(X509Certificate cert, String usageType,
            Set<String> criticalOids) throws CertificateException {
        if (keyEnciphermentTypes.contains(usageType)) {
            if (!hasKeyUsage(cert, keyEnciphermentBit)) {
                throw new CertificateUsageException
                    (strings[35], CertificateUsageException.type, cert);                            
            }
        } else if (digitalSignatureTypes.contains(usageType)) {
            if (!hasKeyUsage(cert, digitalSignatureBit)) {
                throw new CertificateUsageException
                    (strings[45], CertificateUsageException.type, cert); 
            }
        } else if (keyAgreementTypes.contains(usageType)) {
            if (!hasKeyUsage(cert, keyAgreementBit)) {
                throw new CertificateUsageException
                    (strings[2], CertificateUsageException.type, cert);             
            }
        } else
            throw new CertificateException(strings[59] + usageType);
        // Any one of three extended key usage OIDs is enough; the error is thrown only if all
        // three fail.
        if (!hasExtendedKeyUsage(cert, criticalOids, strings[43])
                && !hasExtendedKeyUsage(cert, criticalOids, strings[0])
                && !hasExtendedKeyUsage(cert, criticalOids, strings[42])) {
            throw new CertificateUsageException
                (strings[15], CertificateUsageException.type, cert);                 
        }
        if (!CertificateUsageUtil.check(cert, strings[46])) {
            throw new CertificateUsageException
                (strings[34], CertificateUsageException.type, cert);                 
        }
        criticalOids.remove(strings[44]);
        criticalOids.remove(strings[6]);
        criticalOids.remove(strings[37]);
        removeIgnoredCritical(criticalOids);
    }

    /**
     * Shared by the three usages at strings[8], strings[38] and strings[13]; they differ only
     * through the usage test below.
     */
    private void checkIntermediate(X509Certificate cert,
            Set<String> criticalOids) throws CertificateException {
        if (!hasKeyUsage(cert, digitalSignatureBit)) {
            throw new CertificateUsageException
                (strings[31], CertificateUsageException.type, cert);                            
        }
        if (!hasExtendedKeyUsage(cert, criticalOids, strings[12])) {
            throw new CertificateUsageException
                (strings[33], CertificateUsageException.type, cert);                            
            
        }
        // For any usage other than strings[19], CertificateUsageUtil must accept the certificate.
        // Only then is the critical OID strings[54] cleared, so it stays and fails checkChain when
        // the test is skipped.
        if (!usage.equals(strings[19])) {
            if (CertificateUsageUtil.check(cert, strings[4])) {
                criticalOids.remove(strings[54]);                
            } else
                throw new CertificateUsageException
                    (strings[17],
                            CertificateUsageException.type, cert);
        }  
        criticalOids.remove(strings[21]);
        criticalOids.remove(oidA);
        removeIgnoredCritical(criticalOids);
    }

    private void checkLeaf(X509Certificate cert, Set<String> criticalOids) throws CertificateException {
        if (!hasKeyUsage(cert, digitalSignatureBit))
            throw new CertificateUsageException
                (strings[31], CertificateUsageException.type, cert);
        // Unlike the other routines, a leaf must carry extended key usage, since
        // hasExtendedKeyUsage alone would accept a null list.
        if (cert.getExtendedKeyUsage() == null) {
            throw new CertificateUsageException
                (strings[50], CertificateUsageException.type, cert);                
        }
        if (!hasExtendedKeyUsage(cert, criticalOids, strings[11]))
            throw new CertificateUsageException
                (strings[52],
                        CertificateUsageException.type, cert);
        criticalOids.remove(strings[21]);
        criticalOids.remove(oidA);
        removeIgnoredCritical(criticalOids);
    }

    static {
        // Decodes the packed string table: two packs of length-prefixed segments,
        // each character XORed with the pack key and a rotating mask.
        String[] decoded = new String[61];
        // count runs across both packs, so second-pack entries continue the table where the first
        // pack stopped.
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char segmentLength = '\u0016';
        int position = -1;
        int key = 70;
        boolean secondPack = false;
        // an empty packed table decodes to empty entries
        Arrays.fill(decoded, "");
        if (packedLength > 0)
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 123;
                        break;
                }
                // The XOR factor is the pack key combined with a mask that cycles every seven
                // characters; with key 70 and index 8, mask 91 gives 70 ^ 91 = 29.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPack) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            segmentLength = '\u0012';
            position = -1;
            key = 109;
            secondPack = true;
        }
        strings = decoded;
        oidH = strings[9];
        oidJ = strings[24];
        oidI = strings[47];
        oidC = strings[22];
        oidE = strings[55];
        oidK = strings[53];
        oidL = strings[7];
        oidB = strings[49];
        oidF = strings[56];
        oidG = strings[58];
        oidD = strings[39];
        oidA = strings[5];
        // These lists must be built after strings is set, because they copy references out of the
        // table.
        digitalSignatureTypes = Arrays.asList(new String[]{strings[57], strings[26], strings[51],
                strings[25], strings[23], strings[32]});
        keyEnciphermentTypes = Arrays.asList(new String[]{strings[36]});
        keyAgreementTypes = Arrays.asList(new String[]{strings[27], strings[1], strings[14], strings[16]});
    }
}
