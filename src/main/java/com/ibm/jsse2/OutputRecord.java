package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

/**
 * The sending side of the record layer: a record is built in buf, from its five-byte header on,
 * and written out whole.
 */
abstract class OutputRecord extends ByteArrayOutputStream {

    final TlsContext tlsContext;
    /** The cipher that records are written under; null while they go in the clear. */
    final Cipher writeCipher;
    final ReentrantLock lock = new ReentrantLock();
    ConnectionState connectionState;
    /** The largest packet to send, header included. */
    int remaining;
    /** The version in the record headers. */
    ProtocolVersion outputVersion = ProtocolVersion.NONE;
    /** The version that the ClientHello is sent in: SSL20Hello for the SSLv2 form. */
    ProtocolVersion version = ProtocolVersion.NONE;
    boolean sslv2HelloPending;
    boolean emptyRecordPending;
    private boolean closed;

    OutputRecord(TlsContext tlsContext, Cipher writeCipher) {
        this.tlsContext = tlsContext;
        this.writeCipher = writeCipher;
    }

    abstract void sendAlert(byte level, byte description) throws IOException;

    abstract void sendRecord(byte[] source, int offset, int length) throws IOException;

    abstract void sendChangeCipherSpec() throws IOException;

    abstract void finishRecord();

    abstract void writeApplicationData(byte[] source, int offset, int length) throws IOException;

    abstract void setOutputStream(OutputStream outputStream);

    boolean isClosed() {
        return closed;
    }

    /** After close the record sends nothing more. */
    @Override
    public void close() {
        lock.lock();
        try {
            closed = true;
        } finally {
            lock.unlock();
        }
    }

    /** The fragment that fits in a packet of that size, after the protection's overhead. */
    int usableLength(int packetSize) {
        return packetSize - tlsContext.overhead();
    }

    /** Fills in the header before buf[headerSize]: content type, version and fragment length. */
    void finishRecordHeader(TlsContext context, byte contentType, int headerSize) {
        // Everything written after the header is the fragment. Count 105 with a 5-byte header
        // gives 100, sent as 0x00 0x64.
        int length = count - headerSize;
        buf[0] = contentType;
        buf[1] = outputVersion.major;
        buf[2] = outputVersion.minor;
        buf[3] = (byte) (length >>> 8);
        buf[4] = (byte) length;
    }

    /**
     * The SSLv2 form of a ClientHello (RFC 5246, appendix E.2), given the TLS ClientHello body
     * (from client_version on, with an empty session id): each suite as a three-byte cipher spec,
     * and the random as the challenge.
     */
    ByteBuffer encodeV2ClientHello(byte[] source, int offset, int length) {
        ByteBuffer hello = ByteBuffer.wrap(source, offset, length);
        byte major = hello.get();
        byte minor = hello.get();
        byte[] random = new byte[32];
        hello.get(random);
        // Skips the session id: its one-byte length, read without moving, and then that many
        // bytes.
        hello.position(hello.position() + 1 + (hello.get(hello.position()) & 0xFF));
        int suites = (hello.getShort() & 0xFFFF) / 2;
        // 11 fixed bytes (two of length, the message type, two of version, and three two-byte
        // lengths), three bytes per suite, and the challenge. Two suites make 11 + 6 + 32 = 49.
        ByteBuffer v2Hello = ByteBuffer.allocate(11 + 3 * suites + random.length);
        // The high bit marks the two-byte header, and the length leaves out those two bytes, so 49
        // gives 0x802F.
        v2Hello.putShort((short) (0x8000 | (v2Hello.capacity() - 2)));
        // Message type 1, client hello, followed by the version from the TLS body.
        v2Hello.put((byte) 1).put(major).put(minor);
        v2Hello.putShort((short) (3 * suites)).putShort((short) 0).putShort((short) random.length);
        for (int i = 0; i < suites; i++) {
            // A TLS suite becomes a cipher spec with a zero byte in front.
            v2Hello.put((byte) 0).putShort(hello.getShort());
        }
        v2Hello.put(random);
        return v2Hello.flip();
    }
}
