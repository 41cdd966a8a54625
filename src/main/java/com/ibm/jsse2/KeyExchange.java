package com.ibm.jsse2;

/** The key exchanges of the handshake. */
final class KeyExchange {

    /**
     * No instances: the class only groups the key exchange types.
     */
    private KeyExchange() {
    }

    /** What a key exchange has settled for a handshake. */
    interface KeyExchangeSpec {
    }
}
