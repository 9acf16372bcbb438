/*
 * Gives Java one shared handle to a native cryptographic device library covering RSA, SM2, SM3 and
 * symmetric ciphers. getInstance loads the library and opens the device once; every other method
 * is a JNI call over byte arrays. Callers here read externalSign and externalVerify replies as a
 * four-byte little-endian status followed by the payload.
 */
package com.quatetix.device.local;

import org.fenvavia.jce.interfaces.RSAInterface;
import org.fenvavia.jce.interfaces.SM2Interface;

public class Card implements SM2Interface,RSAInterface {

	/**
	 * Algorithm identifiers passed as algId or engineID to the native methods.
	 */
	public static final int RSA_SHA1 = 1;
	public static final int SM2_SM3 = 0x101;
	public static final int SM1 = 0x1001;
	public static final int SM4 = 0x1002;
	public static final int SSF33 = 0x1003;
	public static final int DES3 = 0x1004;
	public static final int AES = 0x1005;

	/**
	 * volatile so a thread that sees a non-null value in the unlocked check also sees a fully
	 * built instance.
	 */
	private static volatile Card card = null;

	public static Card getInstance() {
		String provider = "card";

		if (card == null) {
			synchronized (Card.class) {
				if (card == null) {
					Card device = new Card();
					
					try {
						// The name maps to a platform file such as libcard.so or card.dll; a load
						// failure is only printed here.
						System.loadLibrary(provider);
					} catch (UnsatisfiedLinkError e) {

						System.out.println("native lib  not found in java.library.path: " + System.getProperty("java.library.path"));
					}

					int rv = device.openDevice();
					if (rv != 0) {
						System.err.println("open device failed, rv[0x" + Integer.toHexString(rv) + "]");
						// The field stays null, so a later call tries to load and open again.
						return null;
					}
					card = device;
				}
			}
		}

		return card;
	}

	public native int openDevice();
	public native int closeDevice();
	public native byte[] externalSign(int algId, byte[] hash,byte[] privateKey);
	public native byte[] externalVerify(int algId, byte[] hash, byte[] signValue,byte[] publicKey);
	
	public native byte[] sm2GenKeyPair();
	public native byte[] sm2ExternalSign(int algId,byte[] hash, byte[] privateKey);
	public native byte[] sm2ExternalVerify(int algId,byte[] hash, byte[] signValue,	byte[] publicKey);
	public native byte[] sm3Hash(byte[] data, byte[] userId, byte[] publicKey);
	public native byte[] encrypt(int engineID, boolean forWrapping, byte[] key,	byte[] iv, byte[] input);
	public native byte[] decrypt(int engineID, boolean forWrapping, byte[] key, byte[] iv, byte[] input);
	public native byte[] sm2ExternalEncrypt(byte[] publicKey, byte[] input);	
	public native byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] input);		
	public native byte[] rsaExternalEncrypt(byte[] publicKey, byte[] input);
	public native byte[] rsaExternalDecrypt(byte[] privateKey, byte[] input);
	public native byte[] rsaGenKeyPair(int keySize);
	public native byte[] generateRandom(int length);
}
