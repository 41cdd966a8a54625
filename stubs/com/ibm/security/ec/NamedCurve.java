/*
 * Stand-in for the maker's com.ibm.security.ec.NamedCurve, which can't be had:
 * it hands on to the JDK's curve database, sun.security.util.CurveDB.
 */
package com.ibm.security.ec;

import java.security.spec.ECParameterSpec;

import sun.security.util.CurveDB;

public final class NamedCurve {

    private NamedCurve() {
    }

    /** The parameters of the curve of that name or object identifier, or null for an unknown one. */
    public static ECParameterSpec getECParameterSpec(String name) {
        return CurveDB.lookup(name);
    }
}
