package org.fenvavia.jce.interfaces;

/**
 * SM2 and SM3 calls of a device. Each reply starts with a 4-byte little-endian status, 0 when
 * done, followed by the payload.
 */
public interface SM2Interface {
	/**
	 * Unlike the byte[] calls, these return the status itself, 0 when done.
	 */
	public int openDevice();

	public int closeDevice();

	public byte[] sm2GenKeyPair();

	public byte[] sm2ExternalSign(int algId, byte[] hash, byte[] privateKey);

	public byte[] sm2ExternalVerify(int algId, byte[] hash, byte[] signValue, byte[] publicKey);

	/**
	 * Like the others, the reply holds the status first and the payload after it.
	 */
	public byte[] sm3Hash(byte[] data, byte[] publicKey, byte[] userId);

	public byte[] sm2ExternalEncrypt(byte[] publicKey, byte[] input);

	public byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] input);
}
