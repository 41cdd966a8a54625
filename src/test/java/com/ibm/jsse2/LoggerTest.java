package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.example.ManagerFactoryExample;

/** The debug logger with its setting unset, and the formatting behind it. */
class LoggerTest {

    @Test
    void loggingStaysOffAndFormatsArguments() throws Exception {
        // With the debug setting unset, logging is off for every component and severe writes
        // nothing.
        assertFalse(SSLLogger.isOn);
        assertFalse(SSLLogger.isOn("ssl,handshake"));
        SSLLogger.severe("nothing is written", "argument");
        java.security.KeyPair pair = ManagerFactoryExample.keyPair();
        X509Certificate cert = ManagerFactoryExample.certificate("CN=log", pair.getPublic(), "CN=log", pair.getPrivate());
        // One argument of each kind formatForm handles: certificate, byte array, buffer, map
        // entry, throwable and plain object.
        String formatted = SSLLogger.formatArgs(cert, new byte[] {1, 2}, ByteBuffer.wrap(new byte[] {3}),
                Map.entry("key", "value"), new IllegalStateException("boom"), "plain");
        // the map entry and the plain object show; the certificate, the dumps and the stack trace need
        // hidden patterns and charset names, so they come out empty
        assertEquals("  keyvalueplain", formatted);
    }
}
