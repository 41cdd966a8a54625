/*
 * Holds the state of one handshake for either side. The connection's transport, configuration and
 * output record are taken at construction, and the negotiated values are filled in as the
 * handshake goes on. Messages that are written to outputStream reach the connection's output
 * record on flush. performHandshake does nothing here, so a side that has work to start must
 * override it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The state of one handshake, as the client's and the server's contexts share it. */
abstract class HandshakeParams implements ConnectionContext {

    final Transport.TransportContext conContext;
    final ConnectionState connectionState;
    final SSLContextImpl sslContext;
    final SSLConfiguration extensionRegistry;
    final HandshakeContext handshakeContext;
    /**
     * Keyed by a handshake type byte, and the LinkedHashMap keeps the entries in insertion order.
     */
    final Map<Byte, SSLHandshake> expectedMessages = new LinkedHashMap<>();
    final Map<SSLExtension, SSLExtension.HelloExtension> extensions = new EnumMap<>(SSLExtension.class);
    ExtensionList requestedExtensions = new ExtensionList(null);
    ProtocolVersion negotiatedVersion = ProtocolVersion.NONE;
    CipherSuite cipherSuite;
    KeyDeriver currentKeyDeriver;
    KeySchedule keySchedule;
    boolean isResuming;
    KeySchedule resumingSession;
    SSLHandshake.HandshakeMessage clientHello;
    SSLHandshake.HandshakeMessage serverHello;
    final HandshakeOutputStream outputStream;
    /**
     * Starts as every curve id that NamedCurveResolver lists: 23, 24 and 25.
     */
    int[] supportedGroups = NamedCurveResolver.supportedIds();
    boolean kickstarted;

    HandshakeParams(ConnectionContext connectionContext, ConnectionState connectionState) {
        // Any ConnectionContext that is not a Transport.TransportContext fails here with a
        // ClassCastException.
        this.conContext = (Transport.TransportContext) connectionContext;
        this.connectionState = connectionState;
        this.sslContext = conContext.sslContext;
        this.extensionRegistry = conContext.sslConfig;
        this.handshakeContext = new HandshakeContext(conContext);
        this.outputStream = new HandshakeOutputStream(conContext.outputRecord);
    }

    /** Drives this side's part of the handshake on; the base has nothing to start. */
    void performHandshake() throws IOException {
    }
}
