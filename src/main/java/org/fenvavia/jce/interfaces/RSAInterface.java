package org.fenvavia.jce.interfaces;

/**
 * RSA calls of a device, replying as SM2Interface does.
 */
public interface RSAInterface {
	/**
	 * Every reply starts with the 4-byte status; read it with MathUtil.byte2int before the
	 * payload.
	 */
	public byte[] externalSign(int algId, byte[] hash, byte[] privateKey);

	public byte[] externalVerify(int algId, byte[] hash, byte[] signValue, byte[] publicKey);

	public byte[] rsaGenKeyPair(int keySize);

	public byte[] rsaExternalEncrypt(byte[] publicKey, byte[] input);

	public byte[] rsaExternalDecrypt(byte[] privateKey, byte[] input);
}
