package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/** The named curves of the TLS supported groups registry, by their ids. */
enum NamedCurveResolver {
    /**
     * 23, 24 and 25 are these curves' ids in the TLS supported groups registry.
     */
    SECP256_R1(23, "secp256r1"),
    SECP384_R1(24, "secp384r1"),
    SECP521_R1(25, "secp521r1");

    final int id;
    final String curveName;

    NamedCurveResolver(int id, String curveName) {
        this.id = id;
        this.curveName = curveName;
    }

    /** The named curve of those parameters, or null for a curve that isn't one of these. */
    static NamedCurveResolver resolve(ECParameterSpec params) {
        String name = KeyAgreementFactory.getCurveName(params);
        // Curves are matched by the name that getCurveName gives. A name outside these three, or
        // none at all, gives null.
        for (NamedCurveResolver curve : values()) {
            if (curve.curveName.equals(name)) {
                return curve;
            }
        }
        return null;
    }

    /** The ids of all of these curves. */
    static int[] supportedIds() {
        // In declaration order: {23, 24, 25}.
        return java.util.Arrays.stream(values()).mapToInt(curve -> curve.id).toArray();
    }

    /** Whether an outgoing handshake message of that type is one that the handshake counts (not a HelloRequest). */
    static boolean matches(byte handshakeType) {
        return handshakeType != SSLHandshake.HELLO_REQUEST.id;
    }

    /**
     * Takes an outgoing handshake message. An outgoing message names only curves that the handshake
     * has already resolved, so there is nothing in it to resolve.
     */
    static void process(byte[] message, int offset, int length) {
    }
}
