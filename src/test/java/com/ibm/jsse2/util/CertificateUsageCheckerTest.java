/*
 * Checks CertificateUsageChecker.checkChain on a self-signed one-certificate chain: an empty usage
 * name passes, while "tls_server" fails with a CertificateException whose message is that name. A
 * listener sits in the static CertificateCheckListener.listeners list for the test's length.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.example.ManagerFactoryExample;

/** checkChain with the usage names that its table hides, so all empty. */
class CertificateUsageCheckerTest {

    @Test
    void emptyUsagePassesAndAnyOtherIsUnknown() throws Exception {
        KeyPair pair = ManagerFactoryExample.keyPair();
        // Subject and issuer are both CN=leaf, signed with the pair's own private key.
        X509Certificate[] chain = {ManagerFactoryExample.certificate("CN=leaf", pair.getPublic(), "CN=leaf", pair.getPrivate())};
        List<String> told = new ArrayList<>();
        CertificateCheckListener listener = (usage, checked) -> told.add(usage);
        CertificateCheckListener.listeners.add(listener);
        try {
            CertificateUsageChecker.create("server", "").checkChain(chain, "RSA", false);
            CertificateException e = assertThrows(CertificateException.class,
                    () -> CertificateUsageChecker.create("server", "tls_server").checkChain(chain, "RSA", true));
            assertEquals("tls_server", e.getMessage());
            // no usage reaches the listeners: the empty one returns first, the others fail first
            assertTrue(told.isEmpty());
        } finally {
            // Removing it in finally keeps the shared static list from carrying this listener into
            // other tests, even when an assertion fails.
            CertificateCheckListener.listeners.remove(listener);
        }
    }
}
