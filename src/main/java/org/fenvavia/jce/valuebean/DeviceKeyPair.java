package org.fenvavia.jce.valuebean;

/**
 * An SM2 key pair as the device gives it: the 64-byte public key x || y and the 32-byte private
 * key.
 */
public class DeviceKeyPair {
	private byte[] privateKey;
	private byte[] publicKey;

	/**
	 * Getters return the held arrays themselves, so a caller's change alters this pair.
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
