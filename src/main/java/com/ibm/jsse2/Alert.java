package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/** The fatal alerts that the handshake parts raise (RFC 8446, section 6). */
enum Alert {
    UNEXPECTED_MESSAGE("unexpected_message"),
    HANDSHAKE_FAILURE("handshake_failure"),
    ILLEGAL_PARAMETER("illegal_parameter"),
    UNSUPPORTED_EXTENSION("unsupported_extension");

    final String description;

    Alert(String description) {
        this.description = description;
    }

    /** The exception that ends a connection with this alert: its message starts with the alert's description. */
    SSLException createException(String reason, Throwable cause) {
        String message = "(" + description + ") " + reason;
        // Only a handshake_failure becomes an SSLHandshakeException; every other alert becomes an
        // SSLProtocolException. The message reads e.g. "(illegal_parameter) bad key share".
        SSLException e = this == HANDSHAKE_FAILURE ? new SSLHandshakeException(message) : new SSLProtocolException(message);
        // initCause works once per exception, so a null cause is left unset rather than fixed as
        // null.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
