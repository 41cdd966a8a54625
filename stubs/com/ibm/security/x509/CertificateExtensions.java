/*
 * Stand-in for the maker's com.ibm.security.x509.CertificateExtensions, which can't be had:
 * it hands on to the JDK's sun.security.x509.CertificateExtensions.
 */
package com.ibm.security.x509;

import java.util.Collection;

import sun.security.x509.Extension;

public class CertificateExtensions {

    private final sun.security.x509.CertificateExtensions extensions;

    CertificateExtensions(sun.security.x509.CertificateExtensions extensions) {
        this.extensions = extensions;
    }

    public Collection<Extension> getAllExtensions() {
        return extensions.getAllExtensions();
    }
}
