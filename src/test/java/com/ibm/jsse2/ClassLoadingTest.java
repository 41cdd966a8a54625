/*
 * Loads and initialises each class named in FIRST_COMMIT, then recursively its declared nested
 * classes and its anonymous classes. It asserts that more than 40 classes were loaded in all.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Every class of the first commit, nested and anonymous ones too, initialises with its empty string table. */
class ClassLoadingTest {

    private static final String[] FIRST_COMMIT = {
        "AbstractTrustManagerFactory", "DualDigestSignature", "ExtendedMasterSecretExtensions",
        "JsseCipherSuiteDecomposer", "KeyAgreementDeriver", "KeyAgreementFactory", "KeyStoreKeyManagerFactory",
        "RecordChannel", "SSLLogger", "ServerHandshakeContext", "SessionTicketSupport", "TLSOutputRecord",
        "util.CertificateUsageChecker"};

    @Test
    void everyClassInitialises() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        List<String> loaded = new ArrayList<>();
        for (String name : FIRST_COMMIT) {
            load("com.ibm.jsse2." + name, loader, loaded);
        }
        assertTrue(loaded.size() > 40, loaded.toString());
    }

    private static void load(String name, ClassLoader loader, List<String> loaded) throws Exception {
        // Passing true runs each class's static initialiser, so a failing initialiser fails the
        // test here.
        Class<?> c = Class.forName(name, true, loader);
        loaded.add(name);
        for (Class<?> nested : c.getDeclaredClasses()) {
            load(nested.getName(), loader, loaded);
        }
        // Anonymous classes are found as Name$1, Name$2 and so on, and the search stops at the
        // first number that has no class resource.
        for (int i = 1; loader.getResource(name.replace('.', '/') + "$" + i + ".class") != null; i++) {
            load(name + "$" + i, loader, loaded);
        }
    }
}
