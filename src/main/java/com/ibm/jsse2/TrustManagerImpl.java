package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a peer's chain when PKIX path validation (java.security.cert) leads it to one of its
 * trust anchors: the trusted certificates of a key store, or those of the given parameters.
 */
final class TrustManagerImpl implements X509TrustManager {

    private final PKIXParameters parameters;
    private final Set<X509Certificate> anchors = new HashSet<>();

    /** @param variant the factory's variant name; it has no say in what is trusted */
    TrustManagerImpl(String variant, KeyStore keyStore) throws KeyStoreException {
        for (String alias : Collections.list(keyStore.aliases())) {
            java.security.cert.Certificate cert = keyStore.getCertificate(alias);
            // Only trusted-certificate entries become anchors. The chains of key entries do not.
            if (keyStore.isCertificateEntry(alias) && cert instanceof X509Certificate) {
                anchors.add((X509Certificate) cert);
            }
        }
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        anchors.forEach(cert -> trustAnchors.add(new TrustAnchor(cert, null)));
        try {
            // An empty anchor set fails here and surfaces as a KeyStoreException.
            parameters = new PKIXParameters(trustAnchors);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("No trusted certificate in the key store", e);
        }
        // No CRL or OCSP check is made on the paths.
        parameters.setRevocationEnabled(false);
    }

    /** @param variant the factory's variant name; it has no say in what is trusted */
    TrustManagerImpl(String variant, PKIXParameters parameters) {
        // The parameters are kept as given, so later changes by the caller affect validation.
        this.parameters = parameters;
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {
            // An anchor given only by name and key still counts in validation, but
            // getAcceptedIssuers does not list it.
            if (anchor.getTrustedCert() != null) {
                anchors.add(anchor.getTrustedCert());
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // authType plays no part, so client and server chains pass the same test.
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return anchors.toArray(new X509Certificate[0]);
    }

    private void validate(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("The chain is null or empty");
        }
        // a chain may end in its trust anchor, which the path leaves out
        List<X509Certificate> path = new ArrayList<>(Arrays.asList(chain));
        // For example, [server, CA] with the CA trusted leaves [server]. Anchors match by equals,
        // not by name.
        while (!path.isEmpty() && anchors.contains(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        if (path.isEmpty()) {
            // A chain made only of anchors is accepted without path validation.
            return;
        }
        try {
            // Validation uses the current time unless the parameters set a date.
            CertPathValidator.getInstance("PKIX")
                    .validate(CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
        } catch (GeneralSecurityException e) {
            throw new CertificateException("The chain isn't trusted: " + e.getMessage(), e);
        }
    }
}
