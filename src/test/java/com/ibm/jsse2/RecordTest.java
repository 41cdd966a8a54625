/*
 * Checks TLSOutputRecord's framing by writing to an in-memory stream and parsing the bytes back,
 * then RecordChannel's static SSLv2 hello conversion and record extraction, and its connection
 * replacement and close. Each test gets a new record over a fresh ConnectionState and TlsContext,
 * set to TLS 1.2 so every header carries 3, 3. Setting remaining to 21 leaves 16 fragment bytes
 * after the 5-byte header, which makes fragmentation visible with short messages.
 * HandshakeInputUtil.splitEnabled is static; one test clears it and the after-each hook sets it
 * back.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TLSOutputRecord's framing on a byte stream, and RecordChannel's helpers. */
class RecordTest {

    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final ConnectionState state = new ConnectionState();
    /**
     * The same TlsContext is given to the record and to the channel, so finishing it affects how
     * application data is split.
     */
    private final TlsContext tlsContext = new TlsContext(state, 0);
    private TLSOutputRecord record;

    @BeforeEach
    void open() {
        record = new TLSOutputRecord(tlsContext, state);
        record.setOutputStream(wire);
        record.outputVersion = ProtocolVersion.TLS12;
    }

    @AfterEach
    void restoreSettings() {
        // Sets the static split flag back, which one test turns off.
        HandshakeInputUtil.splitEnabled = true;
    }

    /**
     * Narrows each int to a byte, so values like 0x80 or 0xFF can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Bytes 1, 2, ... length: nonzero and distinct for lengths under 256, so a moved or lost byte
     * shows up.
     */
    private static byte[] sequence(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i + 1);
        }
        return bytes;
    }

    /** The records on the wire, each checked for its type and TLS 1.2 header; their fragments, in order. */
    private byte[][] records(int type) {
        ByteBuffer in = ByteBuffer.wrap(wire.toByteArray());
        byte[][] fragments = new byte[0][];
        while (in.hasRemaining()) {
            assertEquals(type, in.get());
            assertEquals(0x0303, in.getShort());
            byte[] fragment = new byte[in.getShort()];
            in.get(fragment);
            fragments = Arrays.copyOf(fragments, fragments.length + 1);
            fragments[fragments.length - 1] = fragment;
        }
        return fragments;
    }

    @Test
    void alertAndChangeCipherSpecRecords() throws Exception {
        // Alert record: type 21, length 2, then level 2 and description 40.
        record.sendAlert((byte) 2, (byte) 40);
        assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 40), wire.toByteArray());
        wire.reset();
        // ChangeCipherSpec record: type 20 and a one-byte body of 1.
        record.sendChangeCipherSpec();
        assertArrayEquals(bytes(20, 3, 3, 0, 1, 1), wire.toByteArray());
    }

    @Test
    void handshakeMessagesAreBufferedThenFramed() throws Exception {
        byte[] message = sequence(10);
        // Handshake bytes stay buffered until flush, so nothing is on the wire yet.
        record.sendRecord(message, 0, message.length);
        assertEquals(0, wire.size());
        record.flush();
        assertArrayEquals(new byte[][] {message}, records(22));
        wire.reset();
        // packets of 21 bytes leave 16 for each fragment
        record.remaining = 21;
        byte[] longMessage = sequence(40);
        record.sendRecord(longMessage, 0, longMessage.length);
        record.flush();
        assertArrayEquals(new byte[][] {Arrays.copyOfRange(longMessage, 0, 16), Arrays.copyOfRange(longMessage, 16, 32),
            Arrays.copyOfRange(longMessage, 32, 40)}, records(22));
        // a message that doesn't fit beside a buffered one fills that record and starts the next
        wire.reset();
        // 10 buffered bytes plus 10 new ones are 20, which go out as 16 and then 4.
        record.sendRecord(message, 0, message.length);
        record.sendRecord(longMessage, 0, 10);
        record.flush();
        byte[] both = new byte[20];
        System.arraycopy(message, 0, both, 0, 10);
        System.arraycopy(longMessage, 0, both, 10, 10);
        assertArrayEquals(new byte[][] {Arrays.copyOf(both, 16), Arrays.copyOfRange(both, 16, 20)}, records(22));
    }

    @Test
    void applicationDataRecords() throws Exception {
        // Application data is written at once, without flush; 20 bytes at 16 per record give 16
        // and 4.
        record.remaining = 21;
        byte[] data = sequence(20);
        record.writeApplicationData(data, 0, data.length);
        assertArrayEquals(new byte[][] {Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, 20)}, records(23));
        // once the handshake is over, the first record carries one byte (1/n-1 split)
        wire.reset();
        // After finish, 5 bytes go out as 1 and then 4.
        tlsContext.finish();
        record.writeApplicationData(data, 0, 5);
        assertArrayEquals(new byte[][] {Arrays.copyOf(data, 1), Arrays.copyOfRange(data, 1, 5)}, records(23));
        wire.reset();
        // With splitting off the same 5 bytes fit in one record.
        HandshakeInputUtil.splitEnabled = false;
        record.writeApplicationData(data, 0, 5);
        assertArrayEquals(new byte[][] {Arrays.copyOf(data, 5)}, records(23));
        // With state.active set, writing application data throws SSLHandshakeException.
        state.active = true;
        assertThrows(SSLHandshakeException.class, () -> record.writeApplicationData(data, 0, 5));
    }

    @Test
    void closedRecordSendsNothing() throws Exception {
        // After close, the send calls and flush write nothing, and only writeApplicationData
        // reports it by throwing SocketException.
        record.close();
        record.sendAlert((byte) 1, (byte) 0);
        record.sendRecord(sequence(4), 0, 4);
        record.sendChangeCipherSpec();
        record.flush();
        assertThrows(SocketException.class, () -> record.writeApplicationData(sequence(4), 0, 4));
        assertEquals(0, wire.size());
    }

    @Test
    void clientHelloGoesOutInSslV2Form() throws Exception {
        byte[] random = sequence(32);
        // 4 handshake header + 2 version + 32 random + 1 session id length + 2 suites length + 4
        // suite bytes + 2 compression = 47 bytes.
        ByteBuffer hello = ByteBuffer.allocate(4 + 2 + 32 + 1 + 2 + 4 + 2);
        // The body length is capacity - 4 = 43, and the session id is empty.
        hello.put((byte) 1).put(bytes(0, 0, hello.capacity() - 4)).put(bytes(3, 3)).put(random).put((byte) 0);
        // Two suites, 0x002F and 0x00FF, and one compression method, null (0).
        hello.put(bytes(0, 4, 0x00, 0x2F, 0x00, 0xFF)).put(bytes(1, 0));
        // With the SSL20Hello version and the pending flag set, the record writes the hello in the
        // SSLv2 format instead.
        record.version = ProtocolVersion.SSL20Hello;
        record.sslv2HelloPending = true;
        record.sendRecord(hello.array(), 0, hello.capacity());

        ByteBuffer expected = ByteBuffer.allocate(11 + 6 + 32);
        // A two-byte header with the high bit set and length 49 - 2 = 47, type 1, version 3, 3,
        // spec length 6 (each suite as a 3-byte spec with a zero first byte), session id length 0,
        // challenge length 32, the specs, then the random as challenge.
        expected.put(bytes(0x80, 11 + 6 + 32 - 2, 1, 3, 3, 0, 6, 0, 0, 0, 32, 0, 0x00, 0x2F, 0, 0x00, 0xFF)).put(random);
        assertArrayEquals(expected.array(), wire.toByteArray());
        assertFalse(record.sslv2HelloPending);
    }

    /** An SSLv2 ClientHello for TLS 1.0 with the given cipher specs and challenge, and a trailing byte. */
    private static ByteBuffer v2Hello(byte[] specs, byte[] challenge) {
        ByteBuffer hello = ByteBuffer.allocate(11 + specs.length + challenge.length + 1);
        hello.putShort((short) (0x8000 | (hello.capacity() - 3))).put(bytes(1, 3, 1));
        hello.putShort((short) specs.length).putShort((short) 0).putShort((short) challenge.length);
        hello.put(specs).put(challenge).put((byte) 99);
        return hello.flip();
    }

    @Test
    void convertsSslV2HelloToTlsClientHello() {
        // Three 3-byte specs; the middle one has a nonzero first byte and is dropped, leaving
        // suites 0x002F and 0x000A.
        byte[] specs = bytes(0x00, 0x00, 0x2F, 0x07, 0x00, 0xC0, 0x00, 0x00, 0x0A);
        ByteBuffer v2 = v2Hello(specs, sequence(16));
        ByteBuffer converted = RecordChannel.convertV2Hello(v2);

        ByteBuffer expected = ByteBuffer.allocate(52);
        // Record header 22, 3, 1 with length 47, handshake type 1 with length 43, version 3, 1;
        // the 16-byte challenge is padded on the left with 16 zeros to make the 32-byte random;
        // empty session id, 4 bytes of suites and one null compression method: 52 bytes in all.
        expected.put(bytes(22, 3, 1, 0, 47, 1, 0, 0, 43, 3, 1)).put(new byte[16]).put(sequence(16));
        expected.put(bytes(0, 0, 4, 0x00, 0x2F, 0x00, 0x0A, 1, 0));
        assertArrayEquals(expected.array(), Arrays.copyOf(converted.array(), converted.limit()));
        // The result is positioned past its 5-byte record header, at the handshake message, and
        // the source keeps only its trailing byte.
        assertEquals(5, converted.position());
        assertEquals(1, v2.remaining());

        // of a longer challenge, the last 32 bytes are the random
        byte[] challenge = sequence(40);
        // The random occupies bytes 11 to 43 of the result, and for a 40-byte challenge it holds
        // challenge bytes 8 to 40.
        byte[] random = Arrays.copyOfRange(RecordChannel.convertV2Hello(v2Hello(specs, challenge)).array(), 11, 43);
        assertArrayEquals(Arrays.copyOfRange(challenge, 8, 40), random);
    }

    @Test
    void malformedSslV2HelloIsRefused() {
        // A 4-byte spec list is not a multiple of 3 and is refused.
        assertThrows(SSLProtocolException.class, () -> RecordChannel.convertV2Hello(v2Hello(sequence(4), sequence(16))));
        ByteBuffer tooLong = v2Hello(bytes(0, 0, 0x2F), sequence(16));
        // Index 1 is the low byte of the header length; setting it to 10 makes the spec and
        // challenge lengths reach past the declared record, which is refused.
        tooLong.put(1, (byte) 10);
        assertThrows(SSLProtocolException.class, () -> RecordChannel.convertV2Hello(tooLong));
        // Three bytes are too few for the fixed fields, so reading underflows.
        assertThrows(BufferUnderflowException.class, () -> RecordChannel.convertV2Hello(ByteBuffer.wrap(bytes(0x80, 9, 1))));
    }

    @Test
    void extractsOneRecordFromBuffers() {
        // The first buffer's only byte is consumed, so the first record starts in buffer 1; its
        // header announces 3 body bytes, and 'b', 'c' come from buffer 2.
        ByteBuffer[] buffers = {ByteBuffer.wrap(bytes(9)), ByteBuffer.wrap(bytes(23, 3, 3, 0, 3, 'a')),
            ByteBuffer.wrap(bytes('b', 'c', 23, 3, 3, 0, 1, 'd'))};
        buffers[0].get();
        assertArrayEquals(bytes(23, 3, 3, 0, 3, 'a', 'b', 'c'), RecordChannel.extractRecord(buffers, 0, 3, 5).array());
        // Only 'b' and 'c' were taken from buffer 2, leaving the second record's 6 bytes.
        assertEquals(6, buffers[2].remaining());
        assertArrayEquals(bytes(23, 3, 3, 0, 1, 'd'), RecordChannel.extractRecord(buffers, 2, 1, 5).array());

        // Three bytes cannot hold a record header, so extraction underflows.
        assertThrows(BufferUnderflowException.class,
                () -> RecordChannel.extractRecord(new ByteBuffer[] {ByteBuffer.wrap(bytes(23, 3, 3))}, 0, 1, 5));
        ByteBuffer shortRecord = ByteBuffer.wrap(bytes(23, 3, 3, 0, 3, 'a'));
        // The header promises 3 body bytes but only 1 follows; extraction underflows and leaves
        // the buffer's position where it was.
        assertThrows(BufferUnderflowException.class,
                () -> RecordChannel.extractRecord(new ByteBuffer[] {shortRecord}, 0, 1, 5));
        assertEquals(6, shortRecord.remaining());
    }

    @Test
    void channelReleasesItsConnection() throws Exception {
        // Two client sockets to a loopback listener provide real connections; the server side
        // never has to accept them.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket first = new Socket(server.getInetAddress(), server.getLocalPort());
                Socket second = new Socket(server.getInetAddress(), server.getLocalPort())) {
            RecordConnection connection = new RecordConnection(new Transport(first));
            // unwrap is stubbed to return no records; that override is all the anonymous subclass
            // supplies.
            RecordChannel channel = new RecordChannel(tlsContext, connection) {
                @Override
                SSLRecord[] unwrap(ByteBuffer[] buffers, int offset, int length) {
                    return new SSLRecord[0];
                }
            };
            assertTrue(channel.isConnectionReady());
            RecordConnection next = new RecordConnection(new Transport(second));
            // Replacing the connection closes the old socket and makes the new connection the
            // current one.
            channel.replaceConnection(next);
            assertTrue(first.isClosed());
            assertSame(next, channel.connection);
            assertTrue(channel.isConnectionReady());

            // A second close is tolerated; closing also closes the current socket, and the channel
            // then reports it is not ready.
            channel.close();
            channel.close();
            assertTrue(channel.isClosed());
            assertTrue(second.isClosed());
            assertFalse(channel.isConnectionReady());
        }
    }
}
