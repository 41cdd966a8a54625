/*
 * Tests the extended_master_secret producers and consumers on both sides of the handshake, and
 * ServerHandshakeContext's expected messages, kickstart and certificate curve checks. Before each
 * test a TLS 1.2 output record writes into an in-memory wire, and client and server contexts share
 * one TransportContext and one ConnectionState; both get a requested-extension list that already
 * holds the extension. The static SSLConfiguration, CipherSuite and JsseConfig flags that tests
 * change are reset after each test. A failure is identified by the alert description in
 * parentheses at the start of the SSLException message.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.example.ManagerFactoryExample.certificate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The extended master secret extension and the server handshake context, on contexts built on one connection. */
class HandshakeTest {

    /**
     * A zero-length extension body; it has nothing remaining, so consumers reading it never change
     * it and one shared instance will do.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    /**
     * Collects every byte the record writes, so the kickstart test can inspect what went out.
     */
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final ConnectionState state = new ConnectionState();
    private Transport.TransportContext conContext;
    private ClientHandshakeContext chc;
    private ServerHandshakeContext shc;

    @BeforeEach
    void connect() throws Exception {
        // Client and server contexts reuse this one record and ConnectionState, so both sides act
        // on the same connection.
        TLSOutputRecord record = new TLSOutputRecord(new TlsContext(state, 0), state);
        record.setOutputStream(wire);
        record.outputVersion = ProtocolVersion.TLS12;
        conContext = new Transport.TransportContext(new SSLContextImpl(new SecureRandom()), record);
        conContext.protocolVersion = ProtocolVersion.TLS12;
        chc = new ClientHandshakeContext(conContext, state);
        shc = new ServerHandshakeContext(conContext, state);
        // Both contexts see the extension as requested, as if a ClientHello had carried it.
        chc.requestedExtensions = requestingEms();
        shc.requestedExtensions = requestingEms();
        chc.negotiatedVersion = ProtocolVersion.TLS12;
        shc.negotiatedVersion = ProtocolVersion.TLS12;
    }

    @AfterEach
    void restoreSettings() {
        // Puts back the defaults: extension enabled, not disabled, not required, kickstart off and
        // both curve checks off (0).
        SSLConfiguration.emsEnabled = true;
        SSLConfiguration.emsDisabled = false;
        SSLConfiguration.emsRequired = false;
        CipherSuite.kickstartEnabled = false;
        JsseConfig.certCurveCheck = 0;
        JsseConfig.chainCurveCheck = 0;
    }

    /** A ClientHello's extension block holding an empty extended_master_secret extension. */
    private static ExtensionList requestingEms() throws Exception {
        // The extension block is a two-byte total length of 4, then type 0x0017 with a two-byte
        // zero length, i.e. one empty extension, parsed against the ClientHello extensions of a
        // default SSLConfiguration.
        return new ExtensionList(null, ByteBuffer.wrap(new byte[] {0, 4, 0, 0x17, 0, 0}),
                new SSLConfiguration().getExtensionsFor(SSLHandshake.CLIENT_HELLO));
    }

    private static SSLHandshake.HandshakeMessage hello(HandshakeParams context, boolean ems) {
        SSLHandshake.HandshakeMessage hello = new SSLHandshake.HandshakeMessage(context) {
            SSLHandshake getHandshakeType() {
                return SSLHandshake.CLIENT_HELLO;
            }

            int getMessageLength() {
                return 0;
            }

            void send(HandshakeOutputStream hos) {
            }
        };
        hello.extendedMasterSecret = ems;
        return hello;
    }

    /**
     * A KeySchedule built with null arguments and only its extendedMasterSecret flag set, used as
     * the session a handshake is resuming.
     */
    private static KeySchedule session(boolean ems) {
        KeySchedule session = new KeySchedule(null, null);
        session.extendedMasterSecret = ems;
        return session;
    }

    /**
     * Matches the "(description)" prefix, so any other alert or a non-alert SSLException fails the
     * assertion.
     */
    private static void assertAlert(Alert alert, Executable executable) {
        SSLException e = assertThrows(SSLException.class, executable);
        assertTrue(e.getMessage().startsWith("(" + alert.description + ")"), e.getMessage());
    }

    @Test
    void extensionGoesBothWays() throws Exception {
        // The client producer returns an empty body and records the extension in the client
        // context.
        assertArrayEquals(new byte[0], ExtendedMasterSecretExtensions.clientProducer.produce(chc, null));
        assertTrue(chc.extensions.containsKey(SSLExtension.CH_EXTENDED_MASTER_SECRET));

        // The server consumer records the client's extension; the server producer then answers
        // only because clientHello's flag is set to true.
        ExtendedMasterSecretExtensions.clientConsumer.consume(shc, null, EMPTY);
        assertTrue(shc.extensions.containsKey(SSLExtension.CH_EXTENDED_MASTER_SECRET));
        shc.clientHello = hello(shc, true);
        assertArrayEquals(new byte[0], ExtendedMasterSecretExtensions.serverProducer.produce(shc, null));
        assertTrue(shc.extensions.containsKey(SSLExtension.SH_EXTENDED_MASTER_SECRET));

        ExtendedMasterSecretExtensions.serverConsumer.consume(chc, null, EMPTY);
        assertTrue(chc.extensions.containsKey(SSLExtension.SH_EXTENDED_MASTER_SECRET));
    }

    @Test
    void producersOfferNothingWhereTheExtensionDoesNotApply() throws Exception {
        // On an SSL 3.0 connection the client producer offers nothing.
        conContext.protocolVersion = ProtocolVersion.SSL30;
        assertNull(ExtendedMasterSecretExtensions.clientProducer.produce(chc, null));
        conContext.protocolVersion = ProtocolVersion.TLS12;
        // Once a ServerHello without the extension has been seen, the client does not offer it.
        chc.serverHello = hello(chc, false);
        assertNull(ExtendedMasterSecretExtensions.clientProducer.produce(chc, null));
        // With an empty requested list the client offers nothing either.
        chc.requestedExtensions = new ExtensionList(null);
        assertNull(ExtendedMasterSecretExtensions.clientProducer.produce(chc, null));
        shc.clientHello = hello(shc, false);
        // The server answers nothing when the ClientHello lacked the extension.
        assertNull(ExtendedMasterSecretExtensions.serverProducer.produce(shc, null));
        // None of the refusals above leaves an entry in either context's extension map.
        assertTrue(chc.extensions.isEmpty() && shc.extensions.isEmpty());
    }

    @Test
    void consumersRefuseBadExtensions() throws Exception {
        // The extension body must be empty; one byte of data makes both consumers raise
        // UNEXPECTED_MESSAGE.
        ByteBuffer data = ByteBuffer.wrap(new byte[] {1});
        assertAlert(Alert.UNEXPECTED_MESSAGE, () -> ExtendedMasterSecretExtensions.clientConsumer.consume(shc, null, data));
        // The client has not produced the extension yet, so a server copy is unsolicited and draws
        // UNSUPPORTED_EXTENSION.
        assertAlert(Alert.UNSUPPORTED_EXTENSION, () -> ExtendedMasterSecretExtensions.serverConsumer.consume(chc, null, EMPTY));
        // After the client has offered the extension, the server copy is accepted as solicited, so
        // only the one-byte body is wrong.
        ExtendedMasterSecretExtensions.clientProducer.produce(chc, null);
        assertAlert(Alert.UNEXPECTED_MESSAGE, () -> ExtendedMasterSecretExtensions.serverConsumer.consume(chc, null, data));
        // a session made without the extension can't be resumed with it
        chc.isResuming = true;
        chc.resumingSession = session(false);
        assertAlert(Alert.UNSUPPORTED_EXTENSION, () -> ExtendedMasterSecretExtensions.serverConsumer.consume(chc, null, EMPTY));
    }

    @Test
    void serverDropsResumptionOfSessionWithoutExtension() throws Exception {
        // A resumption of a session made without the extension is not refused on the server:
        // isResuming is cleared and the session dropped, so a full handshake follows.
        shc.isResuming = true;
        shc.resumingSession = session(false);
        ExtendedMasterSecretExtensions.clientConsumer.consume(shc, null, EMPTY);
        assertFalse(shc.isResuming);
        assertNull(shc.resumingSession);
        // a server that doesn't take it records nothing
        shc.negotiatedVersion = ProtocolVersion.SSL30;
        shc.extensions.clear();
        ExtendedMasterSecretExtensions.clientConsumer.consume(shc, null, EMPTY);
        assertTrue(shc.extensions.isEmpty());
    }

    @Test
    void serverHelloWithoutExtension() throws Exception {
        // Handles a ServerHello without the extension: by default, with emsDisabled, and on
        // resuming sessions made with or without it, each case ends in HANDSHAKE_FAILURE; only
        // once emsRequired is also set does it pass, and it then drops the resumption.
        HandshakeConsumer absent = ExtendedMasterSecretExtensions.serverHelloDoneConsumer;
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> absent.consume(chc, EMPTY));
        SSLConfiguration.emsDisabled = true;
        chc.isResuming = true;
        chc.resumingSession = session(true);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> absent.consume(chc, EMPTY));
        chc.resumingSession = session(false);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> absent.consume(chc, EMPTY));
        SSLConfiguration.emsRequired = true;
        absent.consume(chc, EMPTY);
        assertFalse(chc.isResuming);
        assertNull(chc.resumingSession);
    }

    @Test
    void serverHelloConsumerChecksResumption() throws Exception {
        // Here with emsDisabled a fresh handshake passes at once, but a resumption still fails for
        // either session until emsRequired is set as well.
        HandshakeConsumer consumer = ExtendedMasterSecretExtensions.serverHelloConsumer;
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consumer.consume(chc, EMPTY));
        SSLConfiguration.emsDisabled = true;
        consumer.consume(chc, EMPTY);
        chc.isResuming = true;
        chc.resumingSession = session(true);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consumer.consume(chc, EMPTY));
        chc.resumingSession = session(false);
        assertAlert(Alert.HANDSHAKE_FAILURE, () -> consumer.consume(chc, EMPTY));
        SSLConfiguration.emsRequired = true;
        consumer.consume(chc, EMPTY);
    }

    @Test
    void serverContextExpectsClientHelloAndKickstartsOnce() throws Exception {
        // A new server context expects only ClientHello and has a 5000 timeout.
        assertEquals(Map.of(SSLHandshake.CLIENT_HELLO.id, SSLHandshake.CLIENT_HELLO), shc.expectedMessages);
        assertEquals(5000, shc.timeout);
        // With kickstart off nothing is written.
        shc.performHandshake();
        assertEquals(0, wire.size());
        CipherSuite.kickstartEnabled = true;
        // The first call sends a HelloRequest and sets kickstarted, so the second call writes
        // nothing more.
        shc.performHandshake();
        shc.performHandshake();
        // one HelloRequest in one handshake record
        assertArrayEquals(new byte[] {22, 3, 3, 0, 4, 0, 0, 0, 0}, wire.toByteArray());
        assertTrue(shc.kickstarted);
    }

    /**
     * Makes a certificate for a new key on the named curve; with no signer it is self-signed,
     * otherwise signed by the given pair's private key.
     */
    private static X509Certificate ecCertificate(String curve, KeyPair signer) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        KeyPair pair = generator.generateKeyPair();
        KeyPair issuer = signer == null ? pair : signer;
        return certificate("CN=" + curve, pair.getPublic(), "CN=issuer", issuer.getPrivate());
    }

    @Test
    void certificateCurveChecks() throws Exception {
        X509Certificate p256 = ecCertificate("secp256r1", null);
        X509Certificate p384 = ecCertificate("secp384r1", null);
        X509Certificate[] mixed = {p256, p384};
        // Only P-256 is listed as supported, so any P-384 key breaks the curve checks.
        shc.supportedGroups = new int[] {NamedCurveResolver.SECP256_R1.id};
        // With both settings at 0, neither check rejects anything, not even the mixed chain.
        shc.checkCertificateCurves(mixed);
        shc.checkCertificateChainCurves(mixed);
        // Settings 1 and 2 behave alike here: P-256 alone passes, and a P-384 certificate anywhere
        // in the array raises an exception.
        for (int setting : new int[] {1, 2}) {
            JsseConfig.certCurveCheck = setting;
            JsseConfig.chainCurveCheck = setting;
            shc.checkCertificateCurves(new X509Certificate[] {p256});
            shc.checkCertificateChainCurves(new X509Certificate[] {p256, ecCertificate("secp256r1", null)});
            assertThrows(Exception.class, () -> shc.checkCertificateCurves(mixed));
            assertThrows(Exception.class, () -> shc.checkCertificateChainCurves(new X509Certificate[] {p384}));
            assertThrows(Exception.class, () -> shc.checkCertificateChainCurves(mixed));
        }
        X509Certificate rsa = certificate("CN=rsa", com.ibm.jsse2.example.ManagerFactoryExample.keyPair().getPublic(),
                "CN=rsa", com.ibm.jsse2.example.ManagerFactoryExample.keyPair().getPrivate());
        // An RSA certificate passes the certificate curve check but the chain check throws for it.
        shc.checkCertificateCurves(new X509Certificate[] {rsa});
        assertThrows(Exception.class, () -> shc.checkCertificateChainCurves(new X509Certificate[] {rsa}));
    }
}
