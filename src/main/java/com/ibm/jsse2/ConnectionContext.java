package com.ibm.jsse2;

/** What a handshake producer or consumer is handed: a connection's or a handshake's context. */
interface ConnectionContext {
}
