package com.ibm.jsse2;

/** Record-level settings of the handshake. */
final class HandshakeInputUtil {

    /** Whether application data records are split 1/n-1 once the handshake is over (a CBC countermeasure). */
    static boolean splitEnabled = true;

    /**
     * No instances: the class only holds the setting.
     */
    private HandshakeInputUtil() {
    }
}
