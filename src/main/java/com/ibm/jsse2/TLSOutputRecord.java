package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class TLSOutputRecord extends OutputRecord implements RecordSender {
    private OutputStream outputStream;

    TLSOutputRecord(TlsContext tlsContext) {
        this(tlsContext, null);
    }

    TLSOutputRecord(TlsContext tlsContext, ConnectionState connectionState) {
        super(tlsContext, BulkCipher.B_NULL.create());
        this.outputStream = null;
        this.connectionState = connectionState;
        this.remaining = 16709;
        this.outputVersion = ProtocolVersion.NONE;
    }

    @Override
    void sendAlert(final byte b, final byte b2) throws IOException {
        lock.lock();
        while (true) {
            try {
                if (this.isClosed()) {
                    if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                        SSLLogger.warning(TLSOutputRecord.strings[11] + Utilities.toHexString(b2));
                    }
                    return;
                }
                final int n = 5 + this.tlsContext.overhead();
                this.count = n;
                this.write(b);
                this.write(b2);
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                    SSLLogger.fine(TLSOutputRecord.strings[14] + this.outputVersion + " " + ContentType.ALERT.name + "" + Utilities.toHexString(b2) + TLSOutputRecord.strings[4] + (this.count - 5));
                }
                this.finishRecordHeader(this.tlsContext, ContentType.ALERT.id, 5);
                this.outputStream.write(this.buf, 0, this.count);
                this.outputStream.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                    SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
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
    void sendRecord(byte[] array, int n, final int n2) throws IOException {
        lock.lock();
        while (true) {
            try {
                try {
                    if (this.isClosed()) {
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                            SSLLogger.warning(TLSOutputRecord.strings[13], ByteBuffer.wrap(array, n, n2));
                        }
                        return;
                    }
                    if (this.sslv2HelloPending) {
                        this.sslv2HelloPending = false;
                        // A ClientHello without a session id is sent in SSLv2 hello format
                        if (this.version == ProtocolVersion.SSL20Hello && array[n] == SSLHandshake.CLIENT_HELLO.id && array[n + 4 + 2 + 32] == 0) {
                            final ByteBuffer protect = this.protect(array, n + 4, n2 - 4);
                            array = protect.array();
                            final int limit = protect.limit();
                            NamedCurveResolver.process(array, 2, limit - 2);
                            if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[18])) {
                                SSLLogger.fine(TLSOutputRecord.strings[19] + limit);
                            }
                            this.outputStream.write(array, 0, limit);
                            this.outputStream.flush();
                            if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                                SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(array, 0, limit));
                            }
                            return;
                        }
                    }
                    if (NamedCurveResolver.matches(array[0])) {
                        NamedCurveResolver.process(array, n, n2);
                    }
                    final int packetSize = this.getPacketSize();
                    final int n3 = 5 + this.tlsContext.overhead();
                    if (this.count == 0) {
                        this.count = n3;
                    }
                    if (this.count - n3 < packetSize - n2) {
                        this.write(array, n, n2);
                        return;
                    }
                    final int n4 = n + n2;
                    while (n < n4) {
                        final int n5 = n4 - n + (this.count - n3);
                        // the record's room left after what is already buffered
                        final int min = Math.min(packetSize, n5) - (this.count - n3);
                        this.write(array, n, min);
                        if (n5 < packetSize) {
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
                        this.count = n3;
                        n += min;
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
        lock.lock();
        while (true) {
            try {
                if (this.isClosed()) {
                    if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[5])) {
                        SSLLogger.warning(TLSOutputRecord.strings[7]);
                    }
                    return;
                }
                final int n = 5 + this.tlsContext.overhead();
                this.count = n;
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
        this.tlsContext.finish();
    }

    @Override
    public void flush() throws IOException {
        lock.lock();
        while (true) {
            try {
                final int n = 5 + this.tlsContext.overhead();
                if (this.count <= n) {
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
    void writeApplicationData(byte[] array, final int n, final int n2) throws IOException {
        lock.lock();
        try {
            if (this.isClosed()) {
                throw new SocketException(TLSOutputRecord.strings[9]);
            }
            while (true) {
                    if (this.tlsContext.state.isActive()) {
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[2])) {
                            SSLLogger.fine(TLSOutputRecord.strings[12]);
                        }
                        throw new SSLHandshakeException(TLSOutputRecord.strings[1]);
                    }
                    boolean b = true;
                    final int n3 = n + n2;
                    for (int i = n; i < n3; ) {
                        final int n5;
                        final int n4;
                        if (this.remaining > 0) {
                            n4 = Math.min(this.tlsContext.clampLength(Math.min(16709, this.remaining), 5), 16384);
                        }
                        else {
                            n4 = 16384;
                        }
                        final int usableLength = this.usableLength(n4);
                        // The first record may carry a single byte (1/n-1 record splitting)
                        if (b && this.canWriteApplicationData()) {
                            n5 = 1;
                            b = false;
                        }
                        else {
                            n5 = Math.min(usableLength, n3 - i);
                        }
                        final int n6 = 5 + this.tlsContext.overhead();
                        this.count = n6;
                        this.write(array, i, n5);
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[16])) {
                            SSLLogger.fine(TLSOutputRecord.strings[6] + this.outputVersion + " " + ContentType.APPLICATION_DATA.name + TLSOutputRecord.strings[17] + (this.count - n6));
                        }
                        this.finishRecordHeader(this.tlsContext, ContentType.APPLICATION_DATA.id, 5);
                        this.outputStream.write(this.buf, 0, this.count);
                        this.outputStream.flush();
                        if (SSLLogger.isOn && SSLLogger.isOn(TLSOutputRecord.strings[10])) {
                            SSLLogger.fine(TLSOutputRecord.strings[0], new ByteArrayInputStream(this.buf, 0, this.count));
                        }
                        this.count = 0;
                        if (this.emptyRecordPending) {
                            this.emptyRecordPending = false;
                        }
                        i += n5;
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
        lock.lock();
        try {
            this.outputStream = outputStream;
        } finally {
            lock.unlock();
        }
    }

    private boolean canWriteApplicationData() {
        return !this.outputVersion.isNone() && this.tlsContext.isReady() && !this.emptyRecordPending && HandshakeInputUtil.splitEnabled;
    }

    private int getPacketSize() {
        return this.usableLength((this.remaining > 0) ? Math.min(this.tlsContext.clampLength(Math.min(16709, this.remaining), 5), 16384) : 16384);
    }

    private static IOException wrapException(IOException cause) {
        return cause;
    }

    private static final String[] strings;

    // Decodes the string table: two segments of length-prefixed chunks, each XOR-ed with a per-segment seed and a seven-entry key cycle
    static {
        final String[] strings2 = new String[20];
        int n = 0;
        String data = "";
        int length = data.length();
        int chunkLength = 9;
        int seed = 53;
        boolean lastSegment = false;
        int pos = -1;
        // an empty packed table decodes to empty entries
        java.util.Arrays.fill(strings2, "");
        if (length > 0)
        while (true) {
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
                charArray[k] = (char) (charArray[k] ^ (seed ^ key));
                k++;
            } while (k < charArray.length);
            strings2[n++] = new String(charArray).intern();
            pos += chunkLength;
            if (pos < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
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
