/*
 * Performs point multiplication and addition for JDK ECPoint and EllipticCurve values by
 * converting them into BouncyCastle curves and points, doing the arithmetic there and converting
 * the result back. Each call builds a new BouncyCastle curve from the JDK curve, and the point at
 * infinity maps both ways.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.math.ec.ECCurve;

/**
 * Affine point arithmetic on elliptic curves over prime and binary fields,
 * handed on to BouncyCastle's curve arithmetic.
 */
final class ECUtils
{
    private ECUtils()
    {
    }

    /**
     * Returns k * p.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint p, EllipticCurve curve)
    {
        ECCurve c = toCurve(curve);
        return toPoint(toPoint(p, c).multiply(k));
    }

    /**
     * Returns a + b.
     */
    static ECPoint addPoints(ECPoint a, ECPoint b, EllipticCurve curve)
    {
        ECCurve c = toCurve(curve);
        return toPoint(toPoint(a, c).add(toPoint(b, c)));
    }

    private static ECCurve toCurve(EllipticCurve curve)
    {
        ECField field = curve.getField();
        if (field instanceof ECFieldFp)
            return new ECCurve.Fp(((ECFieldFp) field).getP(), curve.getA(), curve.getB(), null, null);
        // A single mid term marks a trinomial; otherwise there are three, a pentanomial.
        int[] k = ((ECFieldF2m) field).getMidTermsOfReductionPolynomial();
        int m = field.getFieldSize();
        if (k.length == 1)
            return new ECCurve.F2m(m, k[0], 0, 0, curve.getA(), curve.getB(), null, null);
        // the mid terms are in descending order
        return new ECCurve.F2m(m, k[2], k[1], k[0], curve.getA(), curve.getB(), null, null);
    }

    private static org.bouncycastle.math.ec.ECPoint toPoint(ECPoint p, ECCurve c)
    {
        // The JDK point at infinity has no coordinates, so it maps to the curve's own infinity.
        if (ECPoint.POINT_INFINITY.equals(p))
            return c.getInfinity();
        return c.createPoint(p.getAffineX(), p.getAffineY());
    }

    private static ECPoint toPoint(org.bouncycastle.math.ec.ECPoint p)
    {
        if (p.isInfinity())
            return ECPoint.POINT_INFINITY;
        // Normalizing first makes the coordinates read below affine ones.
        p = p.normalize();
        return new ECPoint(p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
    }
}
