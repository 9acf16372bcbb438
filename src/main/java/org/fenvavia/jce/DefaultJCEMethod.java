/*
 * Software implementation of SM2Interface built on SM2Signer and SM3Digest. Only signature
 * verification and the identity-bound hash are implemented. Opening and closing the device report
 * 0, and signing, key generation, encryption and decryption return null.
 */
package org.fenvavia.jce;

import java.math.BigInteger;

import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.jce.interfaces.SM2Interface;
import org.fenvavia.math.ec.ECPoint;

public class DefaultJCEMethod implements SM2Interface {

	@Override
	public int closeDevice() {
		return 0;
	}

	@Override
	public int openDevice() {
		return 0;
	}

	@Override
	public byte[] sm2ExternalSign(int algId, byte[] hash, byte[] privateKey) {
		return null;
	}

	@Override
	public byte[] sm2ExternalVerify(int algId, byte[] hash, byte[] signature,
			byte[] publicKey) {
		SM2Signer sm2 = new SM2Signer();
		// The result is a status string rather than a boolean: ASCII "0" for a valid signature and
		// "1" otherwise.
		boolean isSuccess = sm2.verify(publicKey, hash, signature);
		System.out.println("sm2 verify == " + isSuccess);
		
		if (!isSuccess) {
			return "1".getBytes();
		}
		return "0".getBytes();
	}

	@Override
	public byte[] sm2GenKeyPair() {
		return null;
	}

	@Override
	public byte[] sm3Hash(byte[] dataInput, byte[] publicKey, byte[] id) {
		SM2Signer sm2 = new SM2Signer();
		SM3Digest sm3 = new SM3Digest();
		byte [] bHash = new byte[32];
		
		// The public key is decoded to a curve point and its affine x and y are fed with id into
		// the digest before the data, so the 32-byte hash depends on the signer's key and
		// identity.
		ECPoint pubkey = sm2.decodePoint(publicKey);
		
		BigInteger affineX = pubkey.getX().toBigInteger();
		BigInteger affineY = pubkey.getY().toBigInteger();
		
		sm3.addId(affineX, affineY, id);
		sm3.update(dataInput, 0, dataInput.length);
		sm3.doFinal(bHash, 0);
		return bHash;
	}

	@Override
	public byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] encryptedData) {
		return null;
	}

	@Override
	public byte[] sm2ExternalEncrypt(byte[] pubKey, byte[] message) {
		return null;
	}
}
