package com.ibm.jsse2;

import java.io.IOException;

/** The low-level layer under a record channel: the transport that its records cross. */
class RecordConnection {

    Transport transport;

    RecordConnection(Transport transport) {
        this.transport = transport;
    }

    /** Gives the transport up: its socket is closed, and the connection holds none. */
    void release() {
        if (transport != null) {
            try {
                // Even when the close fails, the transport is still dropped below.
                transport.socket.close();
            } catch (IOException ignored) {
                // the socket is being given up either way
            }
            // Cleared so that a second release does nothing.
            transport = null;
        }
    }
}
