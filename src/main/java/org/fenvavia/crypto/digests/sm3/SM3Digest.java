package org.fenvavia.crypto.digests.sm3;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;
import org.fenvavia.crypto.signers.SM2Signer;

/**
 * SM3 (GM/T 0004), with the SM2 signer's identity hash Z of GM/T 0003.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

	/**
	 * Feeds Z = SM3(ENTL || ID || a || b || xG || yG || x || y) into this digest, so that the
	 * message that follows gives e = SM3(Z || M).
	 *
	 * @param x the public key's x coordinate
	 * @param y the public key's y coordinate
	 * @param id the user ID; ENTL is its length in bits, 2 bytes big-endian
	 */
	public void addId(BigInteger x, BigInteger y, byte[] id) {
		org.bouncycastle.crypto.digests.SM3Digest z = new org.bouncycastle.crypto.digests.SM3Digest();
		// ENTL counts bits, so a 16-byte ID gives 128, written 00 80. An ID over 8191 bytes
		// overflows the two bytes.
		int entl = id.length * 8;
		z.update((byte) (entl >> 8));
		z.update((byte) entl);
		z.update(id, 0, id.length);
		BigInteger[] values = { SM2Signer.a, SM2Signer.b, SM2Signer.Gx, SM2Signer.Gy, x, y };
		for (int i = 0; i < values.length; i++) {
			// Each value is left-padded to 32 bytes, the size for a 256-bit curve. Leading zero
			// bytes are hashed too.
			byte[] v = BigIntegers.asUnsignedByteArray(32, values[i]);
			z.update(v, 0, v.length);
		}
		byte[] hash = new byte[z.getDigestSize()];
		z.doFinal(hash, 0);
		// Only Z enters this digest, so call this before the message. doFinal resets the digest,
		// so add Z again for each message.
		update(hash, 0, hash.length);
	}
}
