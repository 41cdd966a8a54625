package com.ibm.jsse2;

/** A connection's record protection, as the record layer sees it. */
class TlsContext {

    final ConnectionState state;
    private final int overhead;
    private boolean ready;

    /**
     * @param overhead the bytes that protection puts between the header and the fragment
     *                 (an explicit IV or nonce); 0 in the clear
     */
    TlsContext(ConnectionState state, int overhead) {
        this.state = state;
        this.overhead = overhead;
    }

    int overhead() {
        return overhead;
    }

    /** The room that a packet of that size leaves after its header. */
    int clampLength(int packetSize, int headerSize) {
        // A 1,024-byte packet with a 5-byte header leaves 1,019. The protection overhead is not
        // subtracted here.
        return packetSize - headerSize;
    }

    /** Whether the handshake is over, so that application data flows. */
    boolean isReady() {
        return ready;
    }

    /** Ends the handshake. */
    void finish() {
        // The handshake state is deactivated before application data is let through.
        state.active = false;
        ready = true;
    }
}
