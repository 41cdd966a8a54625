package com.ibm.jsse2.util;

import java.io.IOException;
import java.security.cert.X509Certificate;

import sun.security.util.DerValue;
import sun.security.x509.NetscapeCertTypeExtension;

/** Checks the Netscape certificate type extension of a certificate. */
final class CertificateUsageUtil {

    /**
     * The OID of the Netscape certificate type extension.
     */
    private static final String NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    private CertificateUsageUtil() {
    }

    /**
     * Whether the certificate may serve as that type (a name of the extension's bits, such as
     * ssl_server): a certificate without the extension may serve as any.
     */
    static boolean check(X509Certificate cert, String type) {
        byte[] value = cert.getExtensionValue(NETSCAPE_CERT_TYPE);
        if (value == null) {
            return true;
        }
        try {
            // getExtensionValue wraps the extension in a DER OCTET STRING; this unwraps it to the
            // extension's own bytes.
            byte[] bits = new DerValue(value).getOctetString();
            // An unknown type name throws IOException. A certificate with the extension then fails
            // the check, while one without it passes.
            return new NetscapeCertTypeExtension(Boolean.FALSE, bits).get(type);
        } catch (IOException e) {
            // Unparsable extension bytes refuse the certificate.
            return false;
        }
    }
}
