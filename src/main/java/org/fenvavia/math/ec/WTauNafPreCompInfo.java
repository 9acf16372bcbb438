package org.fenvavia.math.ec;

/**
 * Class holding precomputation data for the WTNAF (Window
 * <code>&#964;</code>-adic Non-Adjacent Form) algorithm.
 */
class WTauNafPreCompInfo implements PreCompInfo {
/**
 * Array holding the precomputed <code>F2mPoint</code>s used for the
 * WTNAF multiplication.
 */
private ECPoint.F2m[] preComp = null;
/**
 * Constructor of the class.
 */
WTauNafPreCompInfo(ECPoint.F2m[] preComp) {
    // Keeps the caller's array reference, not a copy, so later changes to that array show here
    // too.
    this.preComp = preComp;
}
/**
 * @return Returns the precomputation array.
 */
protected ECPoint.F2m[] getPreComp() {
    return this.preComp;
}
}
