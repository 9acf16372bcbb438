/*
 * Holds an elliptic-curve public point q together with the curve parameters handed to the
 * superclass.
 */
package org.fenvavia.jce.spec;

import org.fenvavia.math.ec.ECPoint;

public class ECPublicKeySpec extends ECKeySpec
{
    private ECPoint q;

    public ECPublicKeySpec(
        ECPoint q,
        ECParameterSpec spec)
    {
        super(spec);

        this.q = q;
    }

    public ECPoint getQ()
    {
        return q;
    }
}
