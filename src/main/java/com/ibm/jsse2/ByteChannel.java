package com.ibm.jsse2;

/** A channel that carries a connection's bytes as records. */
interface ByteChannel {
}
