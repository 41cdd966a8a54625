/*
 * Stand-in for the maker's com.ibm.security.x509.X509CertImpl, which can't be had:
 * it is the JDK's sun.security.x509.X509CertImpl, with its parts handed out as the
 * stand-ins X509CertInfo and CertificateExtensions.
 */
package com.ibm.security.x509;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    public X509CertImpl(byte[] encoded) throws CertificateException {
        super(encoded);
    }

    public static X509CertImpl toImpl(X509Certificate cert) throws CertificateException {
        return cert instanceof X509CertImpl ? (X509CertImpl) cert : new X509CertImpl(cert.getEncoded());
    }

    /** The named part of the certificate, as the JDK's class reads it. */
    @Override
    public Object get(String name) throws CertificateParsingException {
        Object value = super.get(name);
        return value instanceof sun.security.x509.X509CertInfo
                ? new X509CertInfo((sun.security.x509.X509CertInfo) value) : value;
    }
}
