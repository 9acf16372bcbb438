package org.fenvavia.math.ec;

import java.math.BigInteger;

/**
 * Scalar multiplication strategy; preCompInfo lets an implementation reuse its precomputed data
 * for a point.
 */
interface ECMultiplier
{
    /**
     * Multiplies the <code>ECPoint p</code> by <code>k</code>, i.e.
     * <code>p</code> is added <code>k</code> times to itself.
     * @param	p	The <code>ECPoint</code> to be multiplied.
     * @param	k	The factor by which <code>p</code> is multiplied.
     * @return	<code>p</code> multplied by <code>k</code>.
     */
    ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
