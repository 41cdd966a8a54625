package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

import javax.crypto.SecretKey;

/** One stage of a connection's key schedule: its secret, its transcript and context, and the stage after it. */
final class KeySchedule {

    CipherSuite cipherSuite;
    /** Whether the session's master secret was derived with the extended master secret (RFC 7627). */
    boolean extendedMasterSecret;
    final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    final ByteArrayOutputStream context = new ByteArrayOutputStream();
    SecretKey secret;
    KeySchedule next;
    int ticketAgeAdd;

    /** The stage after previous (none for the first), for the same cipher suite. */
    KeySchedule(KeySchedule previous, KeyDerivationParams params) {
        // Only the cipher suite carries over. params is not used, and every other field starts
        // empty.
        this.cipherSuite = previous == null ? null : previous.cipherSuite;
    }

    /** Whether the stage has its secret, so that keys can be derived from it. */
    boolean isComplete() {
        // A stage made without a previous one stays incomplete until its cipherSuite is set, even
        // when it has a secret.
        return secret != null && cipherSuite != null;
    }

    SecretKey getResumptionSecret() {
        return secret;
    }

    ByteArrayOutputStream getTranscript() {
        // Returns the live stream, not a copy, so writes through it grow this stage's transcript.
        return transcript;
    }

    CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    void setNext(KeySchedule next) {
        this.next = next;
    }

    void setSecret(SecretKey secret) {
        this.secret = secret;
    }

    void addContext(byte[] bytes) {
        context.writeBytes(bytes);
    }

    void setTicketAgeAdd(int ticketAgeAdd) {
        this.ticketAgeAdd = ticketAgeAdd;
    }
}
