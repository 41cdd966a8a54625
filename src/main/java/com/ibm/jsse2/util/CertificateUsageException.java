package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** A certificate whose key usage, extended key usage or certificate type doesn't allow what it is used for. */
public class CertificateUsageException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /** The kind of failure that the usage checks report: the certificate's usage. */
    static final int type = 1;

    /**
     * The specific cause, alongside the shared type.
     */
    final int reason;
    /**
     * Transient, so a deserialized exception carries no certificate.
     */
    final transient X509Certificate certificate;

    CertificateUsageException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
