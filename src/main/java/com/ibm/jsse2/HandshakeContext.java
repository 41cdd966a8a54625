package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/** The part of a handshake that outlives its flights: the key schedule and the session ticket state. */
final class HandshakeContext {

    final Transport.TransportContext conContext;
    KeySchedule keySchedule;
    /**
     * sessionTicketPending, ticketIssued and derivationComplete all start false with each new
     * context.
     */
    boolean sessionTicketPending;
    boolean ticketIssued;
    boolean derivationComplete;

    HandshakeContext(Transport.TransportContext conContext) {
        this.conContext = conContext;
    }

    /**
     * The exception is returned to the caller for it to throw.
     */
    SSLException fatal(Alert alert, String reason) {
        return conContext.fatal(alert, reason);
    }

    /** The keys that the handshake had to derive are all derived. */
    void completeDerivation() {
        derivationComplete = true;
    }
}
