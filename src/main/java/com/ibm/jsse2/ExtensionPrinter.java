package com.ibm.jsse2;

import java.nio.ByteBuffer;

/** Renders the data of an extension for the debug log. */
interface ExtensionPrinter {

    /**
     * Takes the extension's data and returns its text for the log.
     */
    String print(ByteBuffer buffer);
}
