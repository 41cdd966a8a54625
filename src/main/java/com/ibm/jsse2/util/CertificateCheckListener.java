package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Told of each chain that passes a usage check; it may refuse the chain in its turn. */
public interface CertificateCheckListener {

    /** The registered listeners. */
    List<CertificateCheckListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Throwing refuses the chain. Listeners may be added while others are being called, because
     * the list is copy-on-write.
     */
    void check(String usage, X509Certificate[] chain) throws CertificateException;
}
