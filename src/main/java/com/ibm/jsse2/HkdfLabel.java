package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The HkdfLabel structure of TLS 1.3's HKDF-Expand-Label (RFC 8446, section 7.1). */
final class HkdfLabel {

    private static final byte[] PREFIX = "tls13 ".getBytes(StandardCharsets.US_ASCII);

    private HkdfLabel() {
    }

    /** uint16 length, opaque label&lt;7..255&gt; = "tls13 " + label, opaque context&lt;0..255&gt;. */
    static byte[] encode(byte[] label, byte[] context, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Label "key", an empty context and length 16 give 00 10, 09, "tls13 key", 00.
        out.write(length >>> 8);
        out.write(length);
        out.write(PREFIX.length + label.length);
        out.writeBytes(PREFIX);
        out.writeBytes(label);
        // An empty context still writes its length byte, 0.
        out.write(context.length);
        out.writeBytes(context);
        return out.toByteArray();
    }
}
