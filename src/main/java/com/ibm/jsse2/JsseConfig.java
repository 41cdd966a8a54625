package com.ibm.jsse2;

/**
 * The provider's settings. Each is a plain field with the default that its callers imply;
 * the program that embeds the provider sets them.
 */
final class JsseConfig {

    /** The provider that every crypto lookup goes to, or null for the JDK's own providers. */
    static String providerName = null;

    /** Whether the default stores are read from the alternate set of locations. */
    static boolean alternateMode = false;

    /** 1 or 2: a peer's certificates must be on a curve that the handshake supports; else no check. */
    static int certCurveCheck = 0;

    /** 1 or 2: a peer's chain must be on a supported curve, and all on the same one; else no check. */
    static int chainCurveCheck = 0;

    /**
     * Holds only static settings and has no instances.
     */
    private JsseConfig() {
    }

    static boolean useCustomProvider() {
        // Only null means the JDK's own providers; any other value is used as a provider name.
        return providerName != null;
    }

    static String getProviderName() {
        return providerName;
    }

    static boolean isAlternateMode() {
        return alternateMode;
    }
}
