/*
 * Drives the trust and key manager factories through ManagerFactoryProvider with the standard JCA
 * getInstance calls, under the X509 and PKIX names. One-time setup makes a CA, a server
 * certificate it issued and an unrelated self-signed certificate, and puts the CA in a PKCS12
 * trust store and the server key with its two-certificate chain in a PKCS12 key store under
 * PASSWORD. Shared helpers assert that trust managers accept only the CA-issued chain and that key
 * managers choose the server alias only for RSA and a matching issuer. The last test captures
 * standard output while running ManagerFactoryExample.main.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.example.ManagerFactoryExample.certificate;
import static com.ibm.jsse2.example.ManagerFactoryExample.keyPair;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.example.ManagerFactoryExample;

/** The four factories, reached through ManagerFactoryProvider as the JCA reaches them. */
class ManagerFactoryTest {

    /**
     * Protects the server key entry and is passed back for every key manager init and
     * PasswordProtection.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * Passing the provider object to getInstance selects it directly, without installing it in the
     * Security list.
     */
    private static final Provider PROVIDER = new ManagerFactoryProvider();
    private static KeyPair server;
    private static X509Certificate caCert, serverCert, strangerCert;
    private static KeyStore trustStore, keyStore;

    @BeforeAll
    static void makeStores() throws Exception {
        KeyPair ca = keyPair(), stranger = keyPair();
        server = keyPair();
        caCert = certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate());
        serverCert = certificate("CN=server", server.getPublic(), "CN=Test CA", ca.getPrivate());
        strangerCert = certificate("CN=Stranger", stranger.getPublic(), "CN=Stranger", stranger.getPrivate());
        trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null stream and password creates an empty store that entries can then be
        // added to.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCert);
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain goes leaf first, then CA; the key managers must return it in this order.
        keyStore.setKeyEntry("server", server.getPrivate(), PASSWORD, new X509Certificate[] {serverCert, caCert});
    }

    /**
     * The client check passes with the leaf alone, so the manager builds the path up to the CA
     * from its store; the only accepted issuer is the CA.
     */
    private static void assertTrustsOnlyIssuedChain(TrustManagerFactory tmf) throws Exception {
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        tm.checkServerTrusted(new X509Certificate[] {serverCert, caCert}, "RSA");
        tm.checkClientTrusted(new X509Certificate[] {serverCert}, "RSA");
        // The stranger is self-signed and absent from the store, so it must be refused with
        // CertificateException.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {strangerCert}, "RSA"));
        assertArrayEquals(new X509Certificate[] {caCert}, tm.getAcceptedIssuers());
    }

    @Test
    void keyStoreTrustManagerFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", PROVIDER);
        tmf.init(trustStore);
        assertTrustsOnlyIssuedChain(tmf);
    }

    @Test
    void pkixTrustManagerFactory() throws Exception {
        // Revocation checking is turned off, so validation rests only on the trust anchors from
        // the store.
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustStore, new X509CertSelector());
        params.setRevocationEnabled(false);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
        tmf.init(new CertPathTrustManagerParameters(params));
        assertTrustsOnlyIssuedChain(tmf);
    }

    @Test
    void trustManagerFactoryErrors() throws Exception {
        TrustManagerFactory plain = TrustManagerFactory.getInstance("X509", PROVIDER);
        // Asking for managers before init throws IllegalStateException.
        assertThrows(IllegalStateException.class, plain::getTrustManagers);
        // The X509 factory refuses CertPathTrustManagerParameters; the PKIX factory refuses
        // key-store builder parameters and plain PKIXParameters that are not builder parameters.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> plain.init(new CertPathTrustManagerParameters(new PKIXBuilderParameters(trustStore, null))));
        TrustManagerFactory pkix = TrustManagerFactory.getInstance("PKIX", PROVIDER);
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> pkix.init(new KeyStoreBuilderParameters(KeyStore.Builder.newInstance(keyStore,
                        new KeyStore.PasswordProtection(PASSWORD)))));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> pkix.init(new CertPathTrustManagerParameters(new PKIXParameters(trustStore))));
        // the default store's location is read under a hidden, here empty, property name
        assertThrows(IllegalArgumentException.class, () -> plain.init((KeyStore) null));
    }

    /**
     * Requires the same alias choices from either factory type: RSA with no or matching issuers
     * picks "server", while an EC key type or the stranger as issuer yields null.
     */
    private static void assertChoosesServer(KeyManagerFactory kmf) {
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        assertEquals("server", km.chooseServerAlias("RSA", null, null));
        assertEquals("server", km.chooseClientAlias(new String[] {"EC", "RSA"}, new java.security.Principal[] {
            caCert.getSubjectX500Principal()}, null));
        assertNull(km.chooseServerAlias("EC", null, null));
        assertNull(km.chooseServerAlias("RSA", new java.security.Principal[] {strangerCert.getSubjectX500Principal()}, null));
        assertEquals(server.getPrivate(), km.getPrivateKey("server"));
        assertArrayEquals(new X509Certificate[] {serverCert, caCert}, km.getCertificateChain("server"));
    }

    @Test
    void storeKeyManagerFactory() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", PROVIDER);
        assertThrows(IllegalStateException.class, kmf::getKeyManagers);
        kmf.init(keyStore, PASSWORD);
        assertChoosesServer(kmf);
        // On this factory a wrong password is an error at init, and builder parameters are
        // refused.
        assertThrows(UnrecoverableKeyException.class, () -> kmf.init(keyStore, "wrong".toCharArray()));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kmf.init(new KeyStoreBuilderParameters(
                KeyStore.Builder.newInstance(keyStore, new KeyStore.PasswordProtection(PASSWORD)))));
    }

    @Test
    void builderKeyManagerFactory() throws Exception {
        // The PKIX factory accepts builder parameters and also a plain key store; each init
        // replaces what the previous one set up.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", PROVIDER);
        kmf.init(new KeyStoreBuilderParameters(List.of(
                KeyStore.Builder.newInstance(keyStore, new KeyStore.PasswordProtection(PASSWORD)))));
        assertChoosesServer(kmf);
        kmf.init(keyStore, PASSWORD);
        assertChoosesServer(kmf);
        // under a wrong password the key can't be read, so the manager has none to offer
        kmf.init(keyStore, "wrong".toCharArray());
        assertNull(((X509KeyManager) kmf.getKeyManagers()[0]).chooseServerAlias("RSA", null, null));
        // Trust-manager parameters are refused here as well.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> kmf.init(new CertPathTrustManagerParameters(new PKIXBuilderParameters(trustStore, null))));
    }

    @Test
    void exampleReportsTrustAndAlias() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ManagerFactoryExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Exactly three lines are expected; any extra printed line fails the comparison.
        assertEquals(List.of("server chain trusted: true", "unrelated certificate refused: true",
                "server alias: server, chain length 2"), printed.toString().lines().toList());
    }
}
