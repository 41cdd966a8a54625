package com.ibm.jsse2;

/** A record that writes what it frames to its own output stream. */
interface RecordSender {
}
