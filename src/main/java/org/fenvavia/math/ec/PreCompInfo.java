package org.fenvavia.math.ec;

/**
 * Interface for classes storing precomputation data for multiplication
 * algorithms. Used as a Memento (see GOF patterns) for
 * <code>WTauNafMultiplier</code>.
 */
interface PreCompInfo
{

}
