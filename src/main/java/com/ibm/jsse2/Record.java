package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** Reads the integers and vectors of a message body; a short body underflows. */
final class Record {

    private Record() {
    }

    static int getInt32(ByteBuffer m) {
        // A wrapped buffer reads in ByteBuffer's default big-endian order, the order the messages
        // use.
        return m.getInt();
    }

    /** A vector with a one-byte length. */
    static byte[] getBytes8(ByteBuffer m) {
        // The mask keeps a length byte such as 0x80 at 128 rather than -128, so lengths run from 0
        // to 255.
        byte[] bytes = new byte[m.get() & 0xFF];
        m.get(bytes);
        return bytes;
    }

    /** A vector with a two-byte length. */
    static byte[] getBytes16(ByteBuffer m) {
        // Masked the same way, so lengths run from 0 to 65535.
        byte[] bytes = new byte[m.getShort() & 0xFFFF];
        m.get(bytes);
        return bytes;
    }
}
