/*
 * Computes a shared secret by key agreement between a local private key and a peer public key,
 * then turns it into a SecretKey. deriveKey picks the path from the negotiated version in the
 * handshake parameters. HKDF versions run an extract step salted by a key from the current key
 * deriver. Other versions hand the pre-master secret to a version-specific PRF key deriver. Both
 * paths wrap any GeneralSecurityException in an SSLHandshakeException that keeps the original as
 * its cause.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

public class KeyAgreementDeriver
implements KeyDeriver
{
    /**
     * Name passed to KeyAgreementFactory; it is also printed in the log line.
     */
    private final String algorithm;
    /**
     * Handshake state giving the negotiated version, the cipher suite's hash and any current key
     * deriver.
     */
    private final HandshakeParams params;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    KeyAgreementDeriver(String algorithm, HandshakeParams params, PrivateKey privateKey, PublicKey publicKey)
    {
        this.algorithm = algorithm;
        this.params = params;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * Derives a key from the agreed secret, with HKDF or with the PRF
     * depending on the negotiated version.
     */
    @Override
    public SecretKey deriveKey(String type, AlgorithmParameterSpec params) throws IOException
    {
        // The field this.params carries the handshake state, while the argument params is only the
        // spec passed on to the chosen path, so the two must not be swapped.
        if (this.params.negotiatedVersion.usesHkdf())
            return deriveHkdfKey(type, params);
        return deriveLegacyKey(type, params);
    }

    private SecretKey deriveLegacyKey(String keyMaterialName, AlgorithmParameterSpec parameterSpec) throws IOException
    {
        try
        {
            // Perform the key negotiation
            KeyAgreement keyAgreement = KeyAgreementFactory.getKeyAgreement(algorithm);
            // init must precede doPhase, and doPhase with lastPhase true completes the two-party
            // exchange before generateSecret can be called.
            keyAgreement.init(privateKey);
            // The logging check is done first so the message is only concatenated when that log
            // category is enabled.
            if (SSLLogger.isOn && SSLLogger.isOn(messages[1]))
                SSLLogger.fine(messages[3] + algorithm + messages[0] + keyAgreement.getProvider());
            keyAgreement.doPhase(publicKey, true);
            SecretKey preMasterKey = keyAgreement.generateSecret(messages[8]);
            PrfProvider provider = PrfProvider.forVersion(this.params.negotiatedVersion);
            // A version with no PRF provider ends the handshake with its name in the message
            // rather than failing later with a null pointer.
            if (provider == null)
                throw new SSLHandshakeException(messages[6] + this.params.negotiatedVersion.name);
            return provider.createKeyDeriver(this.params, preMasterKey).deriveKey(messages[14], parameterSpec);
        }
        catch (GeneralSecurityException e)
        {
            // initCause returns Throwable, so the cast is needed to throw it as
            // SSLHandshakeException.
            throw (SSLHandshakeException)new SSLHandshakeException(messages[7]).initCause(e);
        }
    }

    private SecretKey deriveHkdfKey(String keyMaterialName, AlgorithmParameterSpec parameterSpec) throws IOException
    {
        try
        {
            // Perform the key negotiation
            KeyAgreement keyAgreement = KeyAgreementFactory.getKeyAgreement(algorithm);
            keyAgreement.init(privateKey);
            if (SSLLogger.isOn && SSLLogger.isOn(messages[2]))
                SSLLogger.fine(messages[9] + algorithm + messages[4] + keyAgreement.getProvider());
            keyAgreement.doPhase(publicKey, true);
            SecretKey preMasterKey = keyAgreement.generateSecret(messages[10]);

            // Derive the secret with HKDF
            CipherSuite.HashAlgorithm hash = this.params.cipherSuite.hashAlg;
            // A null current deriver means no earlier secret exists in the key schedule.
            KeyDeriver prkDeriver = this.params.currentKeyDeriver;
            Hkdf hkdf = new Hkdf(hash.name);
            if (prkDeriver == null)
            {
                // No earlier secret: start from all-zero input
                byte[] nul = new byte[hash.hashLength];
                // The extract uses a salt of hash length, for example 32 bytes with SHA-256, and
                // its output is wrapped so it can derive labelled keys.
                SecretKey prkKey = hkdf.extract(nul, new SecretKeySpec(nul, messages[11]), messages[12]);
                prkDeriver = new HkdfLabelDeriver(this.params, prkKey);
            }
            // The key derived from the earlier stage serves as the salt, the agreed secret as the
            // input keying material, and keyMaterialName names the result.
            return hkdf.extract(prkDeriver.deriveKey(messages[13], null), preMasterKey, keyMaterialName);
        }
        catch (GeneralSecurityException e)
        {
            throw (SSLHandshakeException)new SSLHandshakeException(messages[5]).initCause(e);
        }
    }

    /**
     * Indexed 0 to 14 by both derive paths, and assigned only once in the static block below.
     */
    private static final String[] messages;

    static
    {
        String[] strings = new String[15];
        int count = 0;
        String packed = "";
        int key = 31;
        int segmentLength = 25;
        int index = -1;
        boolean secondPart = false;
        // an empty packed table decodes to empty entries
        java.util.Arrays.fill(strings, "");
        if (packed.length() > 0)
        while (true)
        {
            index++;
            // The first segment has length 25, and each later length is read from the char just
            // before that segment.
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 60;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                // The mask cycles through seven values by position, combined with the pass key.
                chars[i] = (char)(chars[i] ^ (key ^ mask));
                i++;
            }
            while (i < chars.length);
            strings[count++] = new String(chars).intern();
            index += segmentLength;
            if (index < packed.length())
            {
                // Each further segment is preceded by its length
                segmentLength = packed.charAt(index);
                continue;
            }
            // The table is read in two passes with different keys, and the loop ends after the
            // second pass.
            if (secondPart)
                break;
            packed = "";
            key = 124;
            segmentLength = 13;
            index = -1;
            secondPart = true;
        }
        messages = strings;
    }
}
