package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

/** The extensions of a handshake message: the data of each, by extension. */
final class ExtensionList {

    /**
     * EnumMap holds one entry per extension and iterates in SSLExtension declaration order, so
     * send writes them in that order.
     */
    private final Map<SSLExtension, byte[]> extensions = new EnumMap<>(SSLExtension.class);

    /** An empty list, for a message (or a context's request) that carries no extension yet. */
    ExtensionList(SSLHandshake.HandshakeMessage message) {
    }

    /** The extensions that the body holds, as a two-byte length and then type, data pairs; only enabled ones are kept. */
    ExtensionList(SSLHandshake.HandshakeMessage message, ByteBuffer m, SSLExtension[] enabled) throws IOException {
        // The stated length must match the rest of the buffer exactly.
        int length = m.getShort() & 0xFFFF;
        if (length != m.remaining()) {
            throw new SSLProtocolException("Invalid extensions length " + length + ", " + m.remaining() + " bytes left");
        }
        while (m.hasRemaining()) {
            int type = m.getShort() & 0xFFFF;
            // The data of an extension that isn't enabled is still read, so the next type lines
            // up, and is then dropped. A repeated type keeps its later data.
            byte[] data = Record.getBytes16(m);
            for (SSLExtension extension : enabled) {
                if (extension.id == type) {
                    extensions.put(extension, data);
                    break;
                }
            }
        }
    }

    boolean contains(SSLExtension extension) {
        return extensions.containsKey(extension);
    }

    /** The extension's parsed form where there is one (psk_key_exchange_modes), else its data; null when absent. */
    Object get(SSLExtension extension) {
        byte[] data = extensions.get(extension);
        if (data != null && extension == SSLExtension.PSK_KEY_EXCHANGE_MODES) {
            return new PskKeyExchangeModesExtension.PskKeyExchangeModesSpec(data);
        }
        return data;
    }

    /** The encoded length, with the two-byte length in front; 0 for no extensions. */
    int getLength() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // One 3-byte extension makes 2 + (4 + 3) = 9.
        int length = 2;
        for (byte[] data : extensions.values()) {
            length += 4 + data.length;
        }
        return length;
    }

    void send(HandshakeOutputStream hos) {
        // The field counts only the bytes after it.
        hos.putInt16(getLength() - 2);
        extensions.forEach((extension, data) -> {
            hos.putInt16(extension.id);
            hos.putBytes16(data);
        });
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        extensions.forEach((extension, data) ->
                builder.append('"').append(extension.name).append("\": ").append(Utilities.toHexString(data)).append('\n'));
        return builder.toString();
    }
}
