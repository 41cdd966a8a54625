/*
 * Builds a CA certificate, a server certificate that the CA signs, and a self-signed certificate
 * from an unrelated key, all with 2048-bit RSA keys. It places the CA certificate in a trust store
 * and the server key in a key store, then puts both stores through the given provider's X509
 * factories. It prints whether the trust manager accepts the server chain and refuses the
 * stranger, and which alias and chain length the key manager picks for an RSA server.
 */
package com.ibm.jsse2.example;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import com.ibm.jsse2.ManagerFactoryProvider;

/**
 * Makes a CA, a server certificate that it issues and an unrelated self-signed one, then asks the
 * provider's factories whether they trust each chain and which key the server would use.
 */
public final class ManagerFactoryExample {

    private ManagerFactoryExample() {
    }

    public static void main(String[] args) throws Exception {
        Provider provider = new ManagerFactoryProvider();
        char[] password = "changeit".toCharArray();
        // Each key pair is freshly generated, so the certificates differ on every run.
        KeyPair ca = keyPair(), server = keyPair(), stranger = keyPair();
        // The CA certificate is self-signed, because its subject, issuer and signing key are all
        // the CA's own.
        X509Certificate caCert = certificate("CN=Example CA", ca.getPublic(), "CN=Example CA", ca.getPrivate());
        X509Certificate serverCert = certificate("CN=localhost", server.getPublic(), "CN=Example CA", ca.getPrivate());
        X509Certificate strangerCert = certificate("CN=Stranger", stranger.getPublic(), "CN=Stranger", stranger.getPrivate());

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCert);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain is stored leaf first and ends with the CA certificate, giving it two
        // certificates.
        keyStore.setKeyEntry("server", server.getPrivate(), password, new X509Certificate[] {serverCert, caCert});

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", provider);
        tmf.init(trustStore);
        X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        // The chain passed here ends in the trusted CA certificate itself.
        System.out.println("server chain trusted: " + trusts(trustManager, serverCert, caCert));
        // The stranger is self-signed and is not in the trust store, so it is expected to be
        // refused.
        System.out.println("unrelated certificate refused: " + !trusts(trustManager, strangerCert));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", provider);
        kmf.init(keyStore, password);
        X509KeyManager keyManager = (X509KeyManager) kmf.getKeyManagers()[0];
        // With a null issuer list there is no issuer filter, so any RSA entry qualifies. The key
        // store holds only the entry stored under "server".
        String alias = keyManager.chooseServerAlias("RSA", null, null);
        System.out.println("server alias: " + alias + ", chain length " + keyManager.getCertificateChain(alias).length);
    }

    private static boolean trusts(X509TrustManager trustManager, X509Certificate... chain) {
        try {
            // Refusal shows up only as a CertificateException, which is turned into false below.
            trustManager.checkServerTrusted(chain, "RSA");
            return true;
        } catch (CertificateException e) {
            // Other exceptions are not caught, so they escape to main.
            return false;
        }
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for the key, valid for a day, that the issuer signs with SHA-256 and its RSA or EC key. */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer)
            throws Exception {
        X509CertInfo info = new X509CertInfo();
        Date now = new Date();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        // The serial is a random non-negative number of at most 64 bits.
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(64, new java.util.Random())));
        info.set(X509CertInfo.SUBJECT, new X500Name(subject));
        info.set(X509CertInfo.ISSUER, new X500Name(issuer));
        // 86,400,000 ms is 24 hours, so the certificate is valid from now until the same time
        // tomorrow.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(now, new Date(now.getTime() + 86_400_000L)));
        info.set(X509CertInfo.KEY, new CertificateX509Key(key));
        // Any signer key other than EC gets an RSA signature, so a key of another type fails when
        // the certificate is signed.
        String algorithm = signer.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(algorithm)));
        // The certificate is assembled from the info first and then signed with the same algorithm
        // that the info names.
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(signer, algorithm);
        return cert;
    }
}
