package com.ibm.jsse2;

/** Where a connection stands: whether a handshake is under way on it. */
final class ConnectionState {

    /**
     * A plain field that is false on a new state and read without any locking.
     */
    boolean active;

    boolean isActive() {
        return active;
    }
}
