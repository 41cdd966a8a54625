package com.ibm.jsse2;

/** Checks a curve against the groups that a handshake supports, and against another curve. */
final class CurveSupportChecker {

    private CurveSupportChecker() {
    }

    /**
     * True when the id is in supportedGroups, found by a linear scan. An empty array supports no
     * curve, and a null one throws.
     */
    static boolean isSupported(int id, int[] supportedGroups) {
        for (int group : supportedGroups) {
            if (group == id) {
                return true;
            }
        }
        return false;
    }

    /** Curves in one chain are compatible when they are the same curve. */
    static boolean isCompatible(int id, int otherId) {
        return id == otherId;
    }
}
