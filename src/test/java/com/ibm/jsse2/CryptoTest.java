/*
 * Exercises KeyAgreementFactory's engine lookups, curve and point helpers, provider selection and
 * error paths, then DualDigestSignature in plain and dual-digest modes, KeyAgreementDeriver's
 * failure under TLS 1.2 and 1.3, and JsseCipherSuiteDecomposer's output. Several tests change the
 * static settings JsseConfig.providerName and CryptoMode.strict, and the after-each hook puts both
 * back so the outcome does not depend on test order. The expected sizes come from the standard
 * algorithms: AES has a 16-byte block, P-256 ECDH secrets and SHA-256 digests and HMACs are all 32
 * bytes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.example.ManagerFactoryExample;

/** The crypto lookups, the dual-digest signature, key agreement derivation and the cipher suite decomposer. */
class CryptoTest {

    /**
     * Fixed ASCII bytes signed and verified by the dual-digest test; the ASCII charset keeps the
     * byte form the same on every platform.
     */
    private static final byte[] MESSAGE = "ServerKeyExchange params".getBytes(StandardCharsets.US_ASCII);

    /**
     * Runs after every test: without it, a test that left providerName at "Nope" would make the
     * lookups of every later test fail.
     */
    @AfterEach
    void restoreSettings() {
        JsseConfig.providerName = null;
        CryptoMode.strict = false;
    }

    @Test
    void lookupsGiveWorkingEngines() throws Exception {
        // AES reports a 16-byte block in any mode, so a sensible block size shows that the
        // returned Cipher was really instantiated.
        assertEquals(16, KeyAgreementFactory.getCipher("AES/GCM/NoPadding").getBlockSize());
        assertEquals("SHA256withRSA", KeyAgreementFactory.getSignature("SHA256withRSA").getAlgorithm());
        // withSize asks for 128 bits and measures the encoded key, so 128 / 8 = 16 bytes is
        // expected.
        assertEquals(128 / 8, withSize(KeyAgreementFactory.getKeyGenerator("AES")));
        KeyPairGenerator ec = KeyAgreementFactory.getKeyPairGenerator("EC");
        // The spec returned for the curve name must be accepted by a KeyPairGenerator, which
        // checks that it is a complete curve description.
        ec.initialize(KeyAgreementFactory.getNamedCurveSpec("secp256r1"));
        KeyPair a = ec.generateKeyPair(), b = ec.generateKeyPair();
        // ECDH over P-256 yields the shared x coordinate, which is 32 bytes long.
        assertEquals(32, agree(a, b).length);
        assertEquals(32, KeyAgreementFactory.getMac("HmacSHA256").getMacLength());
        // Decoding the X.509 encoding through the factory's KeyFactory must give back a key equal
        // to the original.
        assertEquals(a.getPublic(), KeyAgreementFactory.getKeyFactory("EC").generatePublic(
                new java.security.spec.X509EncodedKeySpec(a.getPublic().getEncoded())));
        assertNotNull(KeyAgreementFactory.getAlgorithmParameters("EC", "test"));
        assertEquals(32, KeyAgreementFactory.getMessageDigest("SHA-256").getDigestLength());
        KeyPair rsa = ManagerFactoryExample.keyPair();
        // The expected size and exponent are those of the pair that ManagerFactoryExample.keyPair
        // returns: a 2048-bit modulus and public exponent 65537.
        assertEquals(2048, KeyAgreementFactory.getKeySize(rsa.getPublic()));
        assertEquals(65537, KeyAgreementFactory.getRSAPublicKeySpec(rsa.getPublic()).getPublicExponent().intValue());
    }

    /**
     * Initializes the generator to 128 bits and returns the byte length of the new key's raw
     * encoding; for AES this is 16.
     */
    private static int withSize(javax.crypto.KeyGenerator generator) {
        generator.init(128);
        return generator.generateKey().getEncoded().length;
    }

    /**
     * One-phase ECDH: init with a's private key, one doPhase with b's public key marked as the
     * last phase, then the secret; both keys must be on the same curve or doPhase fails.
     */
    private static byte[] agree(KeyPair a, KeyPair b) throws Exception {
        javax.crypto.KeyAgreement agreement = KeyAgreementFactory.getKeyAgreement("ECDH");
        agreement.init(a.getPrivate());
        agreement.doPhase(b.getPublic(), true);
        return agreement.generateSecret();
    }

    @Test
    void curvesAndPoints() throws Exception {
        // The name-to-spec and spec-to-name lookups must round-trip.
        ECParameterSpec spec = KeyAgreementFactory.getNamedCurveSpec("secp256r1");
        assertEquals("secp256r1", KeyAgreementFactory.getCurveName(spec));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        // The curve name is recovered from parameters built by the platform's own generator as
        // well, not only from specs this factory produced.
        assertEquals("secp384r1", KeyAgreementFactory.getCurveName(key.getParams()));
        // Uncompressed encoding: one 0x04 marker byte plus two 48-byte coordinates for P-384, so 1
        // + 2 * 48 = 97 bytes.
        byte[] encoded = KeyAgreementFactory.encodePoint(key.getW(), key.getParams().getCurve());
        assertEquals(1 + 2 * 48, encoded.length);
        // Decoding the encoding against the same curve must give back the original point.
        assertEquals(key.getW(), KeyAgreementFactory.decodePoint(encoded, key.getParams().getCurve()));
        // The input {4, 1} has the uncompressed marker but only one coordinate byte, so decoding
        // has to fail with IOException instead of returning a point.
        assertThrows(java.io.IOException.class, () -> KeyAgreementFactory.decodePoint(new byte[] {4, 1}, spec.getCurve()));
        // the curve that the validity check generates on has a hidden name
        assertFalse(KeyAgreementFactory.isValidCurve("secp256r1"));
    }

    @Test
    void lookupErrors() {
        // Unknown cipher and MAC names surface as the checked NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> KeyAgreementFactory.getCipher("Nope/CBC/NoPadding"));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyAgreementFactory.getMac("HmacNope"));
        // An unknown digest name is reported as an unchecked RuntimeException instead.
        assertThrows(RuntimeException.class, () -> KeyAgreementFactory.getMessageDigest("Nope"));
        // the default SecureRandom and digests have hidden names
        assertThrows(RuntimeException.class, KeyAgreementFactory::getSecureRandom);
        assertThrows(RuntimeException.class, KeyAgreementFactory::getDefaultDigest);
        // isCryptoUsable reports false under the default settings and true once CryptoMode.strict
        // is set; the after-each hook clears strict again.
        assertFalse(KeyAgreementFactory.isCryptoUsable());
        CryptoMode.strict = true;
        assertTrue(KeyAgreementFactory.isCryptoUsable());
    }

    @Test
    void customProviderServesEveryLookup() throws Exception {
        // With a provider name set, lookups are served by that provider, as the provider names
        // checked below confirm.
        JsseConfig.providerName = "SunJCE";
        assertEquals("SunJCE", KeyAgreementFactory.getCipher("AES/GCM/NoPadding").getProvider().getName());
        assertEquals("SunJCE", KeyAgreementFactory.getMac("HmacSHA256").getProvider().getName());
        // SunJCE supplies ciphers and MACs but no RSA signatures, so the signature lookup fails
        // with NoSuchAlgorithmException.
        assertFalse(KeyAgreementFactory.isCryptoUsable());
        assertThrows(NoSuchAlgorithmException.class, () -> KeyAgreementFactory.getSignature("SHA256withRSA"));
        // An unknown provider name is reported as a RuntimeException whose cause is the
        // NoSuchProviderException.
        JsseConfig.providerName = "Nope";
        RuntimeException e = assertThrows(RuntimeException.class, () -> KeyAgreementFactory.getMac("HmacSHA256"));
        assertInstanceOf(NoSuchProviderException.class, e.getCause());
    }

    @Test
    void dualDigestSignature() throws Exception {
        KeyPair rsa = ManagerFactoryExample.keyPair();
        // Built with an ordinary signature algorithm, the object signs and verifies like a plain
        // Signature, and a changed message must fail verification.
        DualDigestSignature plain = new DualDigestSignature("SHA256withRSA");
        plain.initSign(rsa.getPrivate());
        plain.updateBytes(MESSAGE);
        byte[] signature = plain.sign();
        assertTrue(verify(new DualDigestSignature("SHA256withRSA"), rsa, MESSAGE, signature));
        assertFalse(verify(new DualDigestSignature("SHA256withRSA"), rsa, "changed".getBytes(), signature));

        // Dual mode: dual() hashes the message itself and passes the two digests to a raw
        // NONEwithRSA engine.
        DualDigestSignature dual = dual();
        dual.initSign(rsa.getPrivate());
        dual.updateBytes(MESSAGE);
        byte[] dualSignature = dual.sign();
        // a NONEwithRSA signature over MD5(message) || SHA-1(message)
        Signature raw = Signature.getInstance("NONEwithRSA");
        raw.initVerify(rsa.getPublic());
        // The order MD5 then SHA-1 matters: the raw engine signs the 16 + 20 = 36 concatenated
        // digest bytes, and any other order would not verify.
        raw.update(MessageDigest.getInstance("MD5").digest(MESSAGE));
        raw.update(MessageDigest.getInstance("SHA-1").digest(MESSAGE));
        assertTrue(raw.verify(dualSignature));
        assertTrue(verify(dual(), rsa, MESSAGE, dualSignature));
        assertFalse(verify(dual(), rsa, "changed".getBytes(), dualSignature));
        // verifyRange feeds the two digests too
        DualDigestSignature ranged = dual();
        ranged.initVerify(rsa.getPublic());
        ranged.updateBytes(MESSAGE);
        // The signature is copied to offset 1 of an array two bytes longer, so verifyRange passes
        // only if it reads exactly the given offset and length.
        byte[] padded = new byte[dualSignature.length + 2];
        System.arraycopy(dualSignature, 0, padded, 1, dualSignature.length);
        assertTrue(ranged.verifyRange(padded, 1, dualSignature.length));
        // A null private key is refused with InvalidKeyException.
        assertThrows(java.security.InvalidKeyException.class, () -> dual().initSign(null));
    }

    /**
     * Each call makes a new raw NONEwithRSA signature with dual-digest mode on and fresh MD5 and
     * SHA-1 instances, so no digest state is shared between signers and verifiers.
     */
    private static DualDigestSignature dual() throws Exception {
        DualDigestSignature signature = new DualDigestSignature("NONEwithRSA");
        signature.useDualDigest = true;
        signature.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        return signature;
    }

    /**
     * Runs the init, update and verify sequence that verification needs, in that order, on the
     * given object.
     */
    private static boolean verify(DualDigestSignature verifier, KeyPair rsa, byte[] message, byte[] signature)
            throws Exception {
        verifier.initVerify(rsa.getPublic());
        verifier.updateBytes(message);
        return verifier.verify(signature);
    }

    @Test
    void keyAgreementDerivationStopsAtTheHiddenSecretName() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair a = generator.generateKeyPair(), b = generator.generateKeyPair();
        // The transport context has no output record (null), as key derivation writes nothing.
        ClientHandshakeContext params = new ClientHandshakeContext(
                new Transport.TransportContext(new SSLContextImpl(new SecureRandom()), null), new ConnectionState());
        params.cipherSuite = CipherSuite.TLS_AES_128_GCM_SHA256;
        // Under both TLS 1.2 and TLS 1.3 derivation must fail with SSLHandshakeException whose
        // cause is NoSuchAlgorithmException.
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS12, ProtocolVersion.TLS13}) {
            params.negotiatedVersion = version;
            KeyAgreementDeriver deriver = new KeyAgreementDeriver("ECDH", params, a.getPrivate(), b.getPublic());
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, () -> deriver.deriveKey("key", null));
            assertInstanceOf(NoSuchAlgorithmException.class, e.getCause());
        }
    }

    @Test
    void decomposerSplitsSuitesIntoTheirParts() {
        // The decomposer's result also holds the parts of the bulk cipher's transformation, here
        // AES, GCM and NoPadding.
        JsseCipherSuiteDecomposer decomposer = new JsseCipherSuiteDecomposer();
        // the suite's own algorithm names are hidden (empty); the bulk cipher's transformation is not
        assertEquals(Set.of("", "AES", "GCM", "NoPadding"), decomposer.decompose("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertEquals(Set.of("", "AES", "CBC", "NoPadding"), decomposer.decompose("TLS_RSA_WITH_AES_128_CBC_SHA"));
        // A NULL bulk cipher adds no transformation parts, leaving only the empty name.
        assertEquals(Set.of(""), decomposer.decompose("SSL_RSA_WITH_NULL_SHA"));
        // With the constructor flag set, the transformation parts are left out, and for the
        // anonymous DH suite the set is empty.
        assertEquals(Set.of(""), new JsseCipherSuiteDecomposer(true).decompose("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertEquals(Set.of(), new JsseCipherSuiteDecomposer(true).decompose("TLS_DH_anon_WITH_AES_128_CBC_SHA"));
        // the signalling suite and other names go to the plain decomposer
        com.ibm.security.util.AlgorithmDecomposer plain = new com.ibm.security.util.AlgorithmDecomposer();
        // Each of these names must decompose exactly as the plain AlgorithmDecomposer does it.
        for (String name : new String[] {"TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "TLS_NOT_A_SUITE", "SHA256withRSA"}) {
            assertEquals(plain.decompose(name), decomposer.decompose(name));
        }
    }
}
