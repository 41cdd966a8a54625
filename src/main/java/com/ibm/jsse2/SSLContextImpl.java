package com.ibm.jsse2;

import java.security.SecureRandom;

/** The provider's SSL context as its handshakes use it: the session caches and the randomness. */
final class SSLContextImpl {

    /**
     * Client and server sessions sit in separate caches, so a lookup from one role never finds the
     * other role's sessions.
     */
    private final SessionContext clientSessionContext = new SessionContext();
    private final SessionContext serverSessionContext = new SessionContext();
    private final SecureRandom secureRandom;

    SSLContextImpl(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    SessionContext engineGetClientSessionContext() {
        return clientSessionContext;
    }

    SessionContext engineGetServerSessionContext() {
        return serverSessionContext;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
