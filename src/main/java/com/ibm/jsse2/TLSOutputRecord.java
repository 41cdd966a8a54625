/*
 * Frames outgoing TLS records in the inherited buffer and writes them to an output stream while
 * holding the shared lock. Handshake bytes passed to sendRecord build up in the buffer and go out
 * as HANDSHAKE records when a packet fills or flush is called. Alerts, change-cipher-spec and
 * application data each restart the buffer and are written at once as their own records. Apart
 * from the SSLv2 hello path, each record is built the same way: set count just past the header,
 * write the payload, call finishRecordHeader, then copy buf[0, count) to the stream.
 * setOutputStream must run before any send.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TLSOutputRecord extends OutputRecord implements RecordSender {
    /**
     * Stays null until setOutputStream is called, so any send that reaches a write before then
     * fails with a NullPointerException.
     */
    private OutputStream outputStream;

    TLSOutputRecord(TlsContext tlsContext) {
        // Builds the record with no connection state.
        this(tlsContext, null);
    }

    TLSOutputRecord(TlsContext tlsContext, ConnectionState connectionState) {
        super(tlsContext, BulkCipher.B_NULL.create());
        this.outputStream = null;
        this.connectionState = connectionState;
        // Starting value for the limit that getPacketSize passes through clampLength.
        this.remaining = 16709;
        this.outputVersion = ProtocolVersion.NONE;
    }

    @Override
    void sendAlert(final byte level, final byte description) throws IOException {
        // Taken before the try, so the finally releases only a lock this call holds.
        lock.lock();
        while (true) {
            try {
                if (this.isClosed()) {
                    if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                        SSLLogger.warning(TLSOutputRecord.strings[11] + Utilities.toHexString(description));
                    }
                    // An alert on a closed record is logged and dropped, not thrown.
                    return;
                }
                // Restarting count at the header size means any handshake bytes still in buf are
                // left out of this record and overwritten by the alert's two bytes.
                this.count = 5 + this.tlsContext.overhead();
                this.write(level);
                this.write(description);
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                    // count - 5 is the payload length after the 5-byte record header, so overhead
                    // bytes count as payload in this log line.
                    SSLLogger.fine(TLSOutputRecord.strings[14] + this.outputVersion + " " + ContentType.ALERT.name + "" + Utilities.toHexString(description) + TLSOutputRecord.strings[4] + (this.count - 5));
                }
                this.finishRecordHeader(this.tlsContext, ContentType.ALERT.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                    SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                // Resets the buffer so a later sendRecord starts a fresh handshake record.
                this.count = 0;
            } catch (IOException ex) {
                throw wrapException(ex);
            } finally {
                lock.unlock();
            }
                break;
        }
    }

    @Override
    void sendRecord(byte[] source, int offset, final int length) throws IOException {
        lock.lock();
        while (true) {
            try {
                try {
                    if (this.isClosed()) {
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                            SSLLogger.warning(TLSOutputRecord.strings[13], ByteBuffer.wrap(source, offset, length));
                        }
                        return;
                    }
                    // The flag is cleared before the test, so the SSLv2 format is tried for the
                    // first handshake message only.
                    if (this.sslv2HelloPending) {
                        this.sslv2HelloPending = false;
                        // A ClientHello without a session id is sent in SSLv2 hello format
                        if (this.version == ProtocolVersion.SSL20Hello && source[offset] == SSLHandshake.CLIENT_HELLO.id && source[offset + 4 + 2 + 32] == 0) {
                            // The conversion drops the 4-byte handshake header, and the result is
                            // written straight to the stream without finishRecordHeader.
                            final ByteBuffer v2Hello = this.encodeV2ClientHello(source, offset + 4, length - 4);
                            source = v2Hello.array();
                            final int limit = v2Hello.limit();
                            // Starts after the first two bytes of the encoded hello.
                            NamedCurveResolver.process(source, 2, limit - 2);
                            if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                                SSLLogger.fine(TLSOutputRecord.strings[19] + limit);
                            }
                            this.outputStream.write(source, 0, limit);
                            this.outputStream.flush();
                            if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                                SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(source, 0, limit));
                            }
                            return;
                        }
                    }
                    if (NamedCurveResolver.matches(source[0])) {
                        NamedCurveResolver.process(source, offset, length);
                    }
                    // Fixed for this call, so every full record sent by the loop below has the
                    // same payload size.
                    final int packetSize = this.getPacketSize();
                    final int headerSize = 5 + this.tlsContext.overhead();
                    // A count of 0 means nothing is buffered, so room for the header is reserved
                    // before the first payload byte.
                    if (this.count == 0) {
                        this.count = headerSize;
                    }
                    // Appends and returns when buffered plus new bytes stay below one packet. For
                    // example, with packetSize 100, 30 buffered and length 50, the bytes are only
                    // buffered.
                    if (this.count - headerSize < packetSize - length) {
                        this.write(source, offset, length);
                        return;
                    }
                    final int end = offset + length;
                    while (offset < end) {
                        // Counts the unsent input plus what is already buffered. With packetSize
                        // 100, 30 buffered and length 150, pending is 180 and chunk is 70, which
                        // fills and sends a 100-byte record. The next pass has pending 80 and
                        // chunk 80, and it returns with those 80 still buffered.
                        final int pending = end - offset + (this.count - headerSize);
                        // the record's room left after what is already buffered
                        final int chunk = Math.min(packetSize, pending) - (this.count - headerSize);
                        this.write(source, offset, chunk);
                        // A partial record is kept for later calls or flush. Exactly one packet's
                        // worth is sent at once.
                        if (pending < packetSize) {
                            return;
                        }
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                            SSLLogger.fine(TLSOutputRecord.strings[14] + this.outputVersion + " " + ContentType.HANDSHAKE.name + TLSOutputRecord.strings[15] + (this.count - 5));
                        }
                        this.finishRecordHeader(this.tlsContext, ContentType.HANDSHAKE.id, 5);
                        this.outputStream.write(this.buf, 0, this.count);
                        this.outputStream.flush();
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                            SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
                        }
                        // Leaves the header space reserved so the next chunk appends right after
                        // it.
                        this.count = headerSize;
                        offset += chunk;
                    }
                }
                finally {
                    lock.unlock();
                }
            }
            catch (IOException ex) {
                throw wrapException(ex);
            }
            break;
        }
    }

    @Override
    void sendChangeCipherSpec() throws IOException {
        // Unlike the other senders, this one writes to the stream without flushing it.
        lock.lock();
        while (true) {
            try {
                if (this.isClosed()) {
                    if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[5])) {
                        SSLLogger.warning(TLSOutputRecord.strings[7]);
                    }
                    return;
                }
                this.count = 5 + this.tlsContext.overhead();
                // The message body is the single byte 1.
                this.write(1);
                this.finishRecordHeader(this.tlsContext, ContentType.CHANGE_CIPHER_SPEC.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[8])) {
                    SSLLogger.fine(TLSOutputRecord.strings[3], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                this.count = 0;
            } catch (IOException ex) {
                throw wrapException(ex);
            } finally {
                lock.unlock();
            }
                break;
        }
    }

    @Override
    void finishRecord() {
        // Delegates entirely to the context.
        this.tlsContext.finish();
    }

    @Override
    public void flush() throws IOException {
        lock.lock();
        while (true) {
            try {
                final int headerSize = 5 + this.tlsContext.overhead();
                // Covers both an empty buffer (count 0) and a buffer holding only the reserved
                // header.
                if (this.count <= headerSize) {
                    return;
                }
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                    SSLLogger.fine(TLSOutputRecord.strings[14] + this.outputVersion + " " + ContentType.HANDSHAKE.name + TLSOutputRecord.strings[15] + (this.count - 5));
                }
                // Buffered data is always framed as HANDSHAKE, because only sendRecord leaves
                // bytes behind.
                this.finishRecordHeader(this.tlsContext, ContentType.HANDSHAKE.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                    SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                // Zero, not headerSize, so the next sendRecord reserves the header again.
                this.count = 0;
            } catch (IOException ex) {
                throw wrapException(ex);
            } finally {
                lock.unlock();
            }
                break;
        }
    }

    @Override
    void writeApplicationData(byte[] source, final int offset, final int length) throws IOException {
        lock.lock();
        try {
            if (this.isClosed()) {
                // Unlike alerts and handshake data, application data on a closed record is an
                // error.
                throw new SocketException(TLSOutputRecord.strings[9]);
            }
            while (true) {
                    // Application data is refused with SSLHandshakeException whenever the context
                    // state reports active.
                    if (this.tlsContext.state.isActive()) {
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                            SSLLogger.fine(TLSOutputRecord.strings[12]);
                        }
                        throw new SSLHandshakeException(TLSOutputRecord.strings[1]);
                    }
                    boolean firstRecord = true;
                    // With length 0 the loop never runs, so no record is sent.
                    final int end = offset + length;
                    // Each pass sends one complete APPLICATION_DATA record. With packetSize 100,
                    // length 10 and splitting allowed, it sends a 1-byte record and then a 9-byte
                    // record. Without splitting it sends one 10-byte record.
                    for (int i = offset; i < end; ) {
                        final int fragmentLength;
                        final int usableLength = this.getPacketSize();
                        // The first record may carry a single byte (1/n-1 record splitting)
                        if (firstRecord && this.canWriteApplicationData()) {
                            fragmentLength = 1;
                            firstRecord = false;
                        }
                        else {
                            fragmentLength = Math.min(usableLength, end - i);
                        }
                        // Computed each pass, so a change in the context's overhead applies to the
                        // next record.
                        final int headerSize = 5 + this.tlsContext.overhead();
                        this.count = headerSize;
                        this.write(source, i, fragmentLength);
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[16])) {
                            SSLLogger.fine(TLSOutputRecord.strings[6] + this.outputVersion + " " + ContentType.APPLICATION_DATA.name + TLSOutputRecord.strings[17] + (this.count - headerSize));
                        }
                        this.finishRecordHeader(this.tlsContext, ContentType.APPLICATION_DATA.id, 5);
                        this.outputStream.write(this.buf, 0, this.count);
                        this.outputStream.flush();
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                            SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
                        }
                        this.count = 0;
                        // After any record has gone out, the pending empty record is no longer
                        // needed, and this also allows a 1-byte split on a later call.
                        if (this.emptyRecordPending) {
                            this.emptyRecordPending = false;
                        }
                        i += fragmentLength;
                    }
                    return;
            }
        } catch (IOException ex) {
            throw wrapException(ex);
        } finally {
            lock.unlock();
        }
    }

    @Override
    void setOutputStream(OutputStream outputStream) {
        // Holding the lock keeps a send that is in progress from switching streams partway through
        // a record.
        lock.lock();
        try {
            this.outputStream = outputStream;
        } finally {
            lock.unlock();
        }
    }

    private boolean canWriteApplicationData() {
        // Splitting needs a set output version, a ready context, no pending empty record and the
        // global split flag.
        return !this.outputVersion.isNone() && this.tlsContext.isReady() && !this.emptyRecordPending && HandshakeInputUtil.splitEnabled;
    }

    private int getPacketSize() {
        // With remaining positive, the size is the smaller of remaining and 16709, passed through
        // clampLength with the 5-byte header, then capped at 16384. Otherwise 16384 is used.
        // usableLength then adjusts the result.
        return this.usableLength((this.remaining > 0) ? Math.min(this.tlsContext.clampLength(Math.min(16709, this.remaining), 5), 16384) : 16384);
    }

    private static IOException wrapException(IOException cause) {
        // Returns the same exception, so callers rethrow the original IOException.
        return cause;
    }

    private static final String[] strings;

    // Decodes the string table: two segments of length-prefixed chunks, each XOR-ed with a per-segment seed and a seven-entry key cycle
    static {
        // Twenty slots. Each decoded chunk fills the next slot in order.
        final String[] strings2 = new String[20];
        int n = 0;
        String data = "";
        int length = data.length();
        int chunkLength = 9;
        // The first segment starts with a 9-character chunk and seed 53. The second uses 6 and 74.
        int seed = 53;
        boolean lastSegment = false;
        int pos = -1;
        // an empty packed table decodes to empty entries
        java.util.Arrays.fill(strings2, "");
        if (length > 0)
        while (true) {
            // pos points at the character before each chunk (the length character, or -1 at the
            // start), so the increment moves onto the chunk's first character.
            pos++;
            final char[] charArray = data.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                final int key;
                switch (k % 7) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 105;
                    break;
                }
                case 2: {
                    key = 68;
                    break;
                }
                case 3: {
                    key = 41;
                    break;
                }
                case 4: {
                    key = 98;
                    break;
                }
                case 5: {
                    key = 83;
                    break;
                }
                default: {
                    key = 104;
                    break;
                }
                }
                // Each character is XOR-ed with the segment seed combined with the key chosen by
                // its position modulo 7.
                charArray[k] = (char) (charArray[k] ^ (seed ^ key));
                k++;
            } while (k < charArray.length);
            // Interning makes equal decoded strings share one instance.
            strings2[n++] = new String(charArray).intern();
            pos += chunkLength;
            if (pos < length) {
                // The character right after a chunk gives the length of the next chunk.
                chunkLength = data.charAt(pos);
                continue;
            }
            // Ends after the second segment, and the first segment's end moves on to the second
            // segment's data.
            if (lastSegment) {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = 6;
            seed = 74;
            pos = -1;
            lastSegment = true;
        }
        strings = strings2;
    }
}
