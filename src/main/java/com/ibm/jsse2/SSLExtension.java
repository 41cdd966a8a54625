package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The hello extensions that the handshake parts handle, each with its registry id and name. */
enum SSLExtension {
    /**
     * Both entries carry id 0x0017, one for each hello. A lookup by id alone finds two, so the
     * message type has to decide between them.
     */
    CH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret", SSLHandshake.CLIENT_HELLO),
    SH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret", SSLHandshake.SERVER_HELLO),
    PSK_KEY_EXCHANGE_MODES(0x002D, "psk_key_exchange_modes", SSLHandshake.CLIENT_HELLO);

    final int id;
    final String name;
    /**
     * getExtensionsFor selects entries by this field.
     */
    final SSLHandshake handshakeType;

    SSLExtension(int id, String name, SSLHandshake handshakeType) {
        this.id = id;
        this.name = name;
        this.handshakeType = handshakeType;
    }

    /** Consumes an extension of a handshake message, given its data. */
    interface ExtensionConsumer {
        void consume(ConnectionContext context, SSLHandshake.HandshakeMessage message, ByteBuffer buffer)
                throws IOException;
    }

    /** The parsed form of a hello extension that a context records. */
    interface HelloExtension {
    }
}
