/*
 * Drives the TLS 1.3 NewSessionTicket path end to end: the server-side handshake producer writes a
 * ticket record into an in-memory stream, sentBody strips the record and handshake headers, and
 * the client-side consumer reads the body back, each side storing a session in its own context's
 * session map. Every test starts from the state that handshakeDone builds, and the last test
 * checks Hkdf against fixed extract and expand values.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A TLS 1.3 NewSessionTicket from the server's producer to the client's consumer. */
class SessionTicketTest {

    /**
     * Shared by both sides' key schedules and refilled with 7s before each test; its 32 bytes
     * match the SHA-256 hash length of the chosen suite.
     */
    private static final byte[] RESUMPTION_SECRET = new byte[32];
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final SSLContextImpl serverSide = new SSLContextImpl(new SecureRandom());
    private final SSLContextImpl clientSide = new SSLContextImpl(new SecureRandom());
    private ServerHandshakeContext shc;
    private ClientHandshakeContext chc;

    @BeforeEach
    void handshakeDone() throws Exception {
        Arrays.fill(RESUMPTION_SECRET, (byte) 7);
        ConnectionState state = new ConnectionState();
        TLSOutputRecord record = new TLSOutputRecord(new TlsContext(state, 0), state);
        record.setOutputStream(wire);
        // TLS 1.3 records carry the TLS 1.2 version in their header, so the record layer writes
        // that.
        record.outputVersion = ProtocolVersion.TLS12;
        shc = new ServerHandshakeContext(new Transport.TransportContext(serverSide, record), state);
        shc.cipherSuite = CipherSuite.TLS_AES_128_GCM_SHA256;
        shc.keySchedule = schedule();
        // Offers psk_dhe_ke, the mode under which the producer issues a ticket;
        // producerIssuesNoTicketItMayNotIssue swaps it out.
        shc.requestedExtensions = offering(PskKeyExchangeModesExtension.PskKeyExchangeMode.PSK_DHE_KE);
        // The client side gets no output record, so only the server can write to wire.
        chc = new ClientHandshakeContext(new Transport.TransportContext(clientSide, null), state);
        chc.handshakeContext.keySchedule = schedule();
    }

    private static KeySchedule schedule() {
        KeySchedule schedule = new KeySchedule(null, null);
        schedule.cipherSuite = CipherSuite.TLS_AES_128_GCM_SHA256;
        schedule.setSecret(new SecretKeySpec(RESUMPTION_SECRET, "TlsResumptionSecret"));
        return schedule;
    }

    /** A ClientHello's extension block with psk_key_exchange_modes offering that mode. */
    private static ExtensionList offering(PskKeyExchangeModesExtension.PskKeyExchangeMode mode) throws Exception {
        // A two-byte block length of 6 covers one extension: a two-byte type, a two-byte data
        // length of 2, a one-byte list length of 1 and the mode's id.
        return new ExtensionList(null, ByteBuffer.wrap(new byte[] {0, 6, 0, 0x2D, 0, 2, 1, mode.id}),
                new SSLConfiguration().getExtensionsFor(SSLHandshake.CLIENT_HELLO));
    }

    /** The body of the one handshake message in the one record on the wire. */
    private byte[] sentBody() {
        byte[] bytes = wire.toByteArray();
        // The record header is 5 bytes and the handshake header 4 more, so the body starts at 9; a
        // 30-byte record must carry a handshake length of 21.
        assertEquals(22, bytes[0]);
        assertEquals(SSLHandshake.NEW_SESSION_TICKET.id, bytes[5]);
        assertEquals(bytes.length - 9, ((bytes[6] & 0xFF) << 16) | ((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF));
        return Arrays.copyOfRange(bytes, 9, bytes.length);
    }

    /**
     * Lifetime, an age-add of 42, the nonce length and zero nonce, the ticket length and zero
     * ticket, then an empty extensions block; body(3600, 4, 8) is 8+1+4+2+8+2 = 25 bytes.
     */
    private static byte[] body(int lifetime, int nonceLength, int ticketLength) {
        ByteBuffer body = ByteBuffer.allocate(8 + 1 + nonceLength + 2 + ticketLength + 2);
        body.putInt(lifetime).putInt(42).put((byte) nonceLength).put(new byte[nonceLength]);
        body.putShort((short) ticketLength).put(new byte[ticketLength]).putShort((short) 0);
        return body.array();
    }

    @Test
    void ticketLeavesBothSidesWithTheSameKey() throws Exception {
        // The producer writes its message straight to wire and returns null rather than handing it
        // back.
        shc.handshakeContext.sessionTicketPending = true;
        assertNull(SessionTicketSupport.handshakeProducer.produce(shc, null));
        assertFalse(shc.handshakeContext.sessionTicketPending || shc.handshakeContext.ticketIssued);
        SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(sentBody()));

        // After one ticket each context holds a session, taken here as its map's first entry.
        KeySchedule server = serverSide.engineGetServerSessionContext().sessions.values().iterator().next();
        KeySchedule client = clientSide.engineGetClientSessionContext().sessions.values().iterator().next();
        assertArrayEquals(server.getResumptionSecret().getEncoded(), client.getResumptionSecret().getEncoded());
        assertEquals(32, client.getResumptionSecret().getEncoded().length);
        // The stored secret differs from the 7-filled input, so it is derived from it, and both
        // sides' derivations agree.
        assertFalse(Arrays.equals(RESUMPTION_SECRET, client.getResumptionSecret().getEncoded()));
        assertEquals(server.ticketAgeAdd, client.ticketAgeAdd);
        assertEquals(serverSide.engineGetServerSessionContext().sessions.keySet(),
                clientSide.engineGetClientSessionContext().sessions.keySet());
        assertTrue(chc.handshakeContext.derivationComplete);
    }

    @Test
    void producerIssuesNoTicketItMayNotIssue() throws Exception {
        // Four refusals in turn: no secret set, a client offering only psk_ke, no extensions at
        // all, and a session timeout of 604801 seconds, one past 7 × 86400 = 604800.
        shc.keySchedule = new KeySchedule(null, null);
        assertNull(SessionTicketSupport.handshakeProducer.produce(shc, null));
        shc.keySchedule = schedule();
        shc.requestedExtensions = offering(PskKeyExchangeModesExtension.PskKeyExchangeMode.PSK_KE);
        assertNull(SessionTicketSupport.handshakeProducer.produce(shc, null));
        shc.requestedExtensions = new ExtensionList(null);
        assertNull(SessionTicketSupport.handshakeProducer.produce(shc, null));
        shc.requestedExtensions = offering(PskKeyExchangeModesExtension.PskKeyExchangeMode.PSK_DHE_KE);
        serverSide.engineGetServerSessionContext().sessionTimeout = 604801;
        assertNull(SessionTicketSupport.handshakeProducer.produce(shc, null));
        // None of the refused calls wrote a byte or stored a session.
        assertEquals(0, wire.size());
        assertTrue(serverSide.engineGetServerSessionContext().sessions.isEmpty());
    }

    @Test
    void consumerIgnoresTicketsOutOfLifetime() throws Exception {
        // Lifetimes 0 and 604801 are dropped, and so is 3600 while the context's own timeout sits
        // at 604801.
        SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(body(0, 4, 8)));
        SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(body(604801, 4, 8)));
        clientSide.engineGetClientSessionContext().sessionTimeout = 604801;
        SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(body(3600, 4, 8)));
        assertTrue(clientSide.engineGetClientSessionContext().sessions.isEmpty());
        // With timeout and lifetime both at exactly 604800 the ticket is kept, so the bound is
        // inclusive.
        clientSide.engineGetClientSessionContext().sessionTimeout = 604800;
        SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(body(604800, 4, 8)));
        assertEquals(1, clientSide.engineGetClientSessionContext().sessions.size());
    }

    @Test
    void malformedTicketsAreIllegalParameters() {
        // By numbers: body(3600,0,1) is 14 bytes cut to 13, splitting the extensions length;
        // body(3600,0,0) is 13 bytes padded with one byte past the end; body(3600,8,0) keeps all
        // 21 bytes with a zero-length ticket; body(3600,0,4) is 17 bytes cut to 16.
        byte[][] malformed = {
            Arrays.copyOf(body(3600, 0, 1), 13),
            Arrays.copyOf(body(3600, 0, 0), 8 + 1 + 2 + 2 + 1),
            Arrays.copyOf(body(3600, 8, 0), 8 + 1 + 8 + 4),
            Arrays.copyOf(body(3600, 0, 4), 8 + 1 + 2 + 4 + 1)};
        for (byte[] message : malformed) {
            SSLException e = assertThrows(SSLException.class,
                    () -> SessionTicketSupport.handshakeConsumer.consume(chc, ByteBuffer.wrap(message)));
            // The alert name leads the message in parentheses.
            assertTrue(e.getMessage().startsWith("(illegal_parameter)"), e.getMessage());
        }
    }

    @Test
    void messageProducerMustNotBeCalled() {
        // Tickets go out through handshakeProducer, and this message-level producer throws
        // instead.
        assertThrows(ProviderException.class, () -> SessionTicketSupport.messageProducer.produce(shc, null));
    }

    @Test
    void hkdfMatchesRfc5869() throws Exception {
        HexFormat hex = HexFormat.of();
        Hkdf hkdf = new Hkdf("SHA-256");
        SecretKey prk = hkdf.extract(hex.parseHex("000102030405060708090a0b0c"),
                new SecretKeySpec(hex.parseHex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "IKM"), "PRK");
        assertEquals("077709362c2e32df0ddc3f0dc47bba6390b6c73bb50f9c3122ec844ad7c2b3e5", hex.formatHex(prk.getEncoded()));
        // Expanding to 42 bytes gives the 84 hex digits below.
        SecretKey okm = hkdf.deriveKey(prk, hex.parseHex("f09d82478f0519d27ef4"), 42, "OKM");
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
                hex.formatHex(okm.getEncoded()));
    }
}
