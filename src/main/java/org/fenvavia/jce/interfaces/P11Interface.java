package org.fenvavia.jce.interfaces;

/**
 * A security module holding the private key; the library's caller hands its implementation in.
 */
public interface P11Interface {
	/**
	 * @return the SHA1withRSA signature of data by the key in container
	 */
	public byte[] signByRsaSha1(byte[] data, String container, int keyType);

	/**
	 * @return encryptedKey decrypted with RSA/ECB/PKCS1Padding by the key in container
	 */
	public byte[] priKeyDecryptByRsa(String container, int keyType, byte[] encryptedKey);
}
