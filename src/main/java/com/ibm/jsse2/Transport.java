package com.ibm.jsse2;

import java.net.Socket;

import javax.net.ssl.SSLException;

/** The socket that a connection's records cross. */
final class Transport {

    final Socket socket;

    Transport(Socket socket) {
        this.socket = socket;
    }

    /** Whether the socket is connected, open and still readable. */
    boolean available() {
        // isConnected stays true after close once the socket has connected, so isClosed is tested
        // as well. A socket whose input is shut down counts as unavailable.
        return socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown();
    }

    /** A connection's context: what its handshakes share, and how they end it. */
    static final class TransportContext implements ConnectionContext {
        final SSLContextImpl sslContext;
        final SSLConfiguration sslConfig = new SSLConfiguration();
        final OutputRecord outputRecord;
        /**
         * Stays NONE until a version is agreed.
         */
        ProtocolVersion protocolVersion = ProtocolVersion.NONE;

        TransportContext(SSLContextImpl sslContext, OutputRecord outputRecord) {
            this.sslContext = sslContext;
            this.outputRecord = outputRecord;
        }

        /** The exception, carrying the alert, that the caller throws to end the connection. */
        SSLException fatal(Alert alert, String reason) {
            // Nothing is thrown here; the caller throws what it gets back.
            return alert.createException(reason, null);
        }

        SSLException fatal(Alert alert, Throwable cause) {
            // The cause's message, which may be null, becomes the reason.
            return alert.createException(cause.getMessage(), cause);
        }
    }
}
