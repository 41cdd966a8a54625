package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache of resumable sessions: the key schedule of each, found by its ticket. */
final class SessionContext {

    /** Seconds that a session may be resumed for. */
    int sessionTimeout = 86400;

    /**
     * ByteBuffer keys compare by content, so equal bytes find the same session. A wrapped array
     * changed after storing would lose its entry.
     */
    final Map<ByteBuffer, KeySchedule> sessions = new ConcurrentHashMap<>();

    int getSessionTimeout() {
        return sessionTimeout;
    }

    void store(KeySchedule schedule) {
        // A schedule with the same bytes replaces the one stored before it.
        sessions.put(ByteBuffer.wrap(schedule.context.toByteArray()), schedule);
    }
}
