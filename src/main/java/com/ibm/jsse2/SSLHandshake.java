package com.ibm.jsse2;

import java.io.IOException;

/** The handshake message types (RFC 8446, section 4), with the message that each names. */
enum SSLHandshake {
    HELLO_REQUEST(0),
    CLIENT_HELLO(1),
    SERVER_HELLO(2),
    NEW_SESSION_TICKET(4);

    final byte id;

    SSLHandshake(int id) {
        // Stored as a byte, the form the message header carries.
        this.id = (byte) id;
    }

    /**
     * Starts a handshake from the server's side: a HelloRequest (an empty message) that asks the
     * client for a new ClientHello.
     */
    static void kickstart(HandshakeParams context) throws IOException {
        // Type 0 and a 24-bit length of 0, so the whole message is these four bytes.
        context.outputStream.write(new byte[] {HELLO_REQUEST.id, 0, 0, 0});
        // Flushed so the request leaves at once instead of waiting for more output.
        context.outputStream.flush();
    }

    /** A handshake message: its body, which write frames with the handshake header. */
    abstract static class HandshakeMessage {
        final HandshakeParams context;

        /** For a hello: whether it carried the extended_master_secret extension. */
        boolean extendedMasterSecret;

        HandshakeMessage(HandshakeParams context) {
            this.context = context;
        }

        abstract SSLHandshake getHandshakeType();

        abstract int getMessageLength();

        abstract void send(HandshakeOutputStream hos) throws IOException;

        /** The message type, its 24-bit length and then its body. */
        final void write(HandshakeOutputStream hos) throws IOException {
            // This length must equal the bytes that send writes, or the peer misreads the next
            // message.
            int length = getMessageLength();
            hos.write(getHandshakeType().id);
            // Most significant byte first: a length of 300 gives 00 01 2C. A length above 0xFFFFFF
            // does not fit in three bytes.
            hos.write(length >>> 16);
            hos.write(length >>> 8);
            hos.write(length);
            send(hos);
        }
    }
}
