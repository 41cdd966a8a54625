package com.ibm.jsse2;

/** A record that a channel has taken out of its input. */
final class SSLRecord {
}
