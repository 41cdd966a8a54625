package com.ibm.jsse2;

import java.util.Arrays;

/** The handshake's settings, and the extensions that it takes in each message. */
final class SSLConfiguration {

    /** Whether the extended master secret (RFC 7627) is used at all. */
    static boolean emsEnabled = true;

    /** Whether a full handshake may go on when the server answers without the extension. */
    static boolean emsDisabled = false;

    /** Whether a session without the extension may still be resumed. */
    static boolean emsRequired = false;

    /** The extensions that a message of that type may carry. */
    SSLExtension[] getExtensionsFor(SSLHandshake type) {
        // The result follows enum declaration order, in a new array on each call. The two
        // extended_master_secret entries share an id, but each belongs to only one message.
        return Arrays.stream(SSLExtension.values()).filter(e -> e.handshakeType == type).toArray(SSLExtension[]::new);
    }
}
