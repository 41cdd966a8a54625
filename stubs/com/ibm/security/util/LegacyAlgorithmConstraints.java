/*
 * Stand-in for the maker's com.ibm.security.util.LegacyAlgorithmConstraints, which can't be had:
 * it hands on to the JDK's sun.security.util.LegacyAlgorithmConstraints, the constraints read from
 * the named security property.
 */
package com.ibm.security.util;

public class LegacyAlgorithmConstraints extends sun.security.util.LegacyAlgorithmConstraints {

    public LegacyAlgorithmConstraints(String propertyName, AlgorithmDecomposer decomposer) {
        super(propertyName, decomposer);
    }
}
