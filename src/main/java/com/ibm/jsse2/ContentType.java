/*
 * Maps each record content type to its one-byte wire id and its registry name.
 */
package com.ibm.jsse2;

/** The record content types (RFC 8446, section 5.1). */
enum ContentType {
    CHANGE_CIPHER_SPEC(20, "change_cipher_spec"),
    ALERT(21, "alert"),
    HANDSHAKE(22, "handshake"),
    APPLICATION_DATA(23, "application_data");

    final byte id;
    final String name;

    ContentType(int id, String name) {
        // The ids 20 to 23 fit in a signed byte, so the cast keeps them unchanged.
        this.id = (byte) id;
        this.name = name;
    }
}
