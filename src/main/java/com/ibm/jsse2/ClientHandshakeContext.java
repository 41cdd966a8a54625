/*
 * Holds the client's handshake state, all of it inherited from HandshakeParams, with no behaviour
 * of its own.
 */
package com.ibm.jsse2;

/** A client's handshake context. */
final class ClientHandshakeContext extends HandshakeParams {

    ClientHandshakeContext(ConnectionContext connectionContext, ConnectionState connectionState) {
        super(connectionContext, connectionState);
    }
}
