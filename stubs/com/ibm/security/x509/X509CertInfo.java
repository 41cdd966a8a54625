/*
 * Stand-in for the maker's com.ibm.security.x509.X509CertInfo, which can't be had:
 * it hands on to the JDK's sun.security.x509.X509CertInfo.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;

public class X509CertInfo {

    private final sun.security.x509.X509CertInfo info;

    X509CertInfo(sun.security.x509.X509CertInfo info) {
        this.info = info;
    }

    /** The named part of the certificate's content, as the JDK's class reads it. */
    public Object get(String name) throws CertificateException, IOException {
        Object value = info.get(name);
        return value instanceof sun.security.x509.CertificateExtensions
                ? new CertificateExtensions((sun.security.x509.CertificateExtensions) value) : value;
    }
}
