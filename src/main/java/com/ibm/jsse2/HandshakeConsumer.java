package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Consumes a handshake message, given the bytes of its body. */
interface HandshakeConsumer {

    /**
     * Failures come out as IOException, such as the SSLException that Alert creates.
     */
    void consume(ConnectionContext context, ByteBuffer message) throws IOException;
}
