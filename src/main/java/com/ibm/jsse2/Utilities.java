package com.ibm.jsse2;

import java.util.HexFormat;

/** Hex and indentation helpers for the provider's log and message printing. */
final class Utilities {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Utilities() {
    }

    static String toHexString(long value) {
        // No padding: 255 gives "FF", and -1 gives "FFFFFFFFFFFFFFFF".
        return Long.toHexString(value).toUpperCase();
    }

    static String toHexString(byte value) {
        // Always two digits: 10 gives "0A", and -1 gives "FF".
        return HEX.toHexDigits(value);
    }

    /** The bytes as upper-case hex pairs, separated by spaces. */
    static String toHexString(byte[] bytes) {
        // The bytes {1, -2} give "01 FE".
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    static String indent(String source) {
        return indent(source, "  ");
    }

    /** Each line of the source, with the prefix put before it. */
    static String indent(String source, String prefix) {
        // CRLF becomes LF, a trailing line break is dropped, and an empty source gives "".
        return source.lines().map(line -> prefix + line).reduce((a, b) -> a + "\n" + b).orElse("");
    }
}
