package com.ibm.jsse2;

import java.io.IOException;

/** Produces a handshake message, or an extension of one: its bytes, or null for none. */
interface HandshakeProducer {

    /**
     * Failures come out as IOException, so an SSLException from Alert passes straight through.
     */
    byte[] produce(ConnectionContext context, SSLHandshake.HandshakeMessage message) throws IOException;
}
