package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** The psk_key_exchange_modes extension (RFC 8446, section 4.2.9). */
final class PskKeyExchangeModesExtension {

    private PskKeyExchangeModesExtension() {
    }

    enum PskKeyExchangeMode {
        PSK_KE(0),
        PSK_DHE_KE(1);

        /**
         * Kept as a byte so it compares directly with the bytes the client sends.
         */
        final byte id;

        PskKeyExchangeMode(int id) {
            this.id = (byte) id;
        }
    }

    /** The modes that a client offers. */
    static final class PskKeyExchangeModesSpec {
        private final byte[] modes;

        /** From the extension's data: the modes, with a one-byte length. */
        PskKeyExchangeModesSpec(byte[] data) {
            // The data is a length byte followed by that many modes. Shorter data underflows, and
            // any bytes after the vector are ignored.
            this.modes = Record.getBytes8(ByteBuffer.wrap(data));
        }

        boolean contains(PskKeyExchangeMode mode) {
            // Unknown ids stay in the list but match no mode. A repeated id changes nothing.
            for (byte id : modes) {
                if (id == mode.id) {
                    return true;
                }
            }
            return false;
        }
    }
}
