package com.ibm.jsse2;

/** The protocol versions, with the two bytes that a record or a hello carries for each. */
enum ProtocolVersion {
    NONE(0xFFFF, "NONE"),
    SSL20Hello(0x0002, "SSLv2Hello"),
    SSL30(0x0300, "SSLv3"),
    TLS10(0x0301, "TLSv1"),
    TLS11(0x0302, "TLSv1.1"),
    TLS12(0x0303, "TLSv1.2"),
    TLS13(0x0304, "TLSv1.3");

    final int id;
    final byte major;
    final byte minor;
    final String name;

    ProtocolVersion(int id, String name) {
        this.id = id;
        // 0x0303 splits into major 3 and minor 3. NONE's 0xFFFF gives 0xFF for both.
        this.major = (byte) (id >>> 8);
        this.minor = (byte) id;
        this.name = name;
    }

    boolean isNone() {
        return this == NONE;
    }

    /** TLS 1.0 or later: the versions with the TLS rules (e.g. for the extended master secret). */
    boolean isTls10Plus() {
        // NONE's id 0xFFFF is above every real version, so without the isNone test NONE would
        // count as TLS 1.0 or later.
        return !isNone() && id >= TLS10.id;
    }

    /** TLS 1.3 derives its keys with HKDF; the earlier versions with their PRF. */
    boolean usesHkdf() {
        return this == TLS13;
    }

    @Override
    public String toString() {
        return name;
    }
}
