package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Gathers handshake messages in their wire form; flush hands them to the output record. */
final class HandshakeOutputStream extends ByteArrayOutputStream {

    private final OutputRecord outputRecord;

    HandshakeOutputStream(OutputRecord outputRecord) {
        this.outputRecord = outputRecord;
    }

    void putInt16(int value) {
        // Big-endian. write keeps the low eight bits, so 0x1234 goes out as 0x12, 0x34.
        write(value >>> 8);
        write(value);
    }

    void putInt32(int value) {
        putInt16(value >>> 16);
        putInt16(value);
    }

    /** A vector with a one-byte length. */
    void putBytes8(byte[] bytes) {
        write(bytes.length);
        writeBytes(bytes);
    }

    /** A vector with a two-byte length. */
    void putBytes16(byte[] bytes) {
        putInt16(bytes.length);
        writeBytes(bytes);
    }

    @Override
    public void flush() throws IOException {
        // Nothing is sent for an empty buffer. The reset afterwards lets the next messages start
        // from offset 0.
        if (count > 0) {
            outputRecord.sendRecord(buf, 0, count);
            outputRecord.flush();
            reset();
        }
    }
}
