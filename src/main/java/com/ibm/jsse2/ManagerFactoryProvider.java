package com.ibm.jsse2;

import java.security.Provider;

/** Registers the trust and key manager factories with the JCA, under PKIX and a plain name, X509. */
public final class ManagerFactoryProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public ManagerFactoryProvider() {
        super("ManagerFactories", "1.0", "Trust and key manager factories");
        // Keys take the JCA form Type.Algorithm, and each value is a class name that the JCA loads
        // on getInstance.
        put("TrustManagerFactory.PKIX", AbstractTrustManagerFactory.PKIXTrustManagerFactory.class.getName());
        put("TrustManagerFactory.X509", AbstractTrustManagerFactory.KeyStoreTrustManagerFactory.class.getName());
        put("KeyManagerFactory.PKIX", KeyStoreKeyManagerFactory.BuilderKeyManagerFactory.class.getName());
        put("KeyManagerFactory.X509", KeyStoreKeyManagerFactory.StoreKeyManagerFactory.class.getName());
    }
}
