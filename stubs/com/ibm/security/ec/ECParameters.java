/*
 * Stand-in for the maker's com.ibm.security.ec.ECParameters, which can't be had:
 * it hands on to the JDK's sun.security.util.CurveDB and sun.security.util.ECUtil.
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import sun.security.util.CurveDB;
import sun.security.util.ECUtil;
import sun.security.util.NamedCurve;

public final class ECParameters {

    private ECParameters() {
    }

    /** The standard name of a named curve, or null when the parameters name none. */
    public static String getCurveName(ECParameterSpec spec) {
        NamedCurve curve = CurveDB.lookup(spec);
        return curve == null ? null : curve.getNameAndAliases()[0];
    }

    /** Decodes an uncompressed point (X9.62). */
    public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
        return ECUtil.decodePoint(encoded, curve);
    }

    /** Encodes a point uncompressed (X9.62). */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return ECUtil.encodePoint(point, curve);
    }
}
