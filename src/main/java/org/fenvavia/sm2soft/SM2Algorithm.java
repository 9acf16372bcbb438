/*
 * Provides SM2 key generation, signing, verification, encryption and decryption, plus SM3 hashing,
 * through the Card interface. Device open and close, signing and verification are native methods;
 * the remaining operations run in Java on SM2Signer and SM3Digest. Each Java-computed reply starts
 * with a four-byte status field, 0 on success and 1 on failure, followed by the payload.
 * getInstance loads the native library and opens the device, and it publishes the shared instance
 * only after openDevice returns 0.
 */
package org.fenvavia.sm2soft;

import com.quatetix.device.local.Card;

import java.io.IOException;
import java.math.BigInteger;

import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERObject;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.math.ec.ECPoint;
import org.fenvavia.util.BigIntegers;
import org.fenvavia.util.ByteArrayUtil;
import org.fenvavia.util.MathUtil;

public class SM2Algorithm extends Card {

	/**
	 * Shared instance published by getInstance; it is volatile so a thread that sees it non-null
	 * outside the lock also sees the fully constructed object.
	 */
	private static volatile SM2Algorithm sm2Alg = null;

	public SM2Algorithm() {
	}

	public static SM2Algorithm getInstance() {

		String nativeName = "smximpl";

		// The field is checked once without the lock for the fast path and again inside it, so
		// only one thread creates the instance and opens the device.
		if (sm2Alg == null) {
			synchronized (SM2Algorithm.class) {
				if (sm2Alg == null) {
					SM2Algorithm alg = new SM2Algorithm();

					try {
						System.loadLibrary(nativeName);
					}
					catch (UnsatisfiedLinkError e) {
						System.out.println("native lib  not found in java.library.path: "
								+ System.getProperty("java.library.path"));
					}

					int rv = alg.openDevice();
					if (rv != 0) {
						System.err.println("open device failed, "
								+ "rv[0x"
								+ Integer.toHexString(rv)
								+ "]");
						// On a nonzero device code the new instance is discarded and sm2Alg stays
						// null, so the next call retries loading and opening.
						return null;
					}
					sm2Alg = alg;

				}
			}
		}

		return sm2Alg;

	}

	/**
	 * These native methods are bound to the library loaded in getInstance or main and cannot run
	 * before that load.
	 */
	@Override
	public native int openDevice();

	@Override
	public native int closeDevice();

	@Override
	public native byte[] externalSign(int algId, byte[] baData, byte[] priKey);

	@Override
	public native byte[] externalVerify(int algId, byte[] baInput, byte[] baSign, byte[] pubKey);



	/*
	 * sm2算法：生成公私钥对，返回4字节状态数据加96字节公私钥数据
	 */
	@Override
	public byte[] sm2GenKeyPair() {
		// Four status bytes plus the 96 bytes copied from the key pair: indexes 0-3 hold the
		// status and 4-99 hold the keys.
		byte[] allKeyPairData = new byte[100];
		byte[] stateData;

		// 实例化sm2算法类
		SM2Signer	sm2		= new SM2Signer();
		byte[] 	keypair	= sm2.genKeyPair();
		// The status is always 0 here; a key pair shorter than 96 bytes makes the copy below throw
		// IndexOutOfBoundsException instead.
		stateData = ByteArrayUtil.intToByte(0);
		//获取公私钥数据
		//				stateData      +公钥      +私钥
		//               keypair=pubkey+prikey"
		//               allKeyPairData=(共100个字节,4个字节的状态数据+96个字节的公私钥数据)=stateData+keypair
		System.arraycopy(stateData, 0, allKeyPairData, 0, 4);
		System.arraycopy(keypair, 0, allKeyPairData, 4, 96);

		return allKeyPairData;


	}

	@Override
	public native byte[] sm2ExternalSign(int algId, byte[] baData, byte[] priKey);

	@Override
	public native byte[] sm2ExternalVerify(int algId, byte[] baInput, byte[] baSign, byte[] pubKey);


	/**
	 * sm3哈希，包括ID哈希
	 *
	 * @param dataInput 原文信息
	 * @param publicKey 公钥
	 * @param id        用户ID
	 *
	 * @return 返回哈希的结果信息
	 */
	@Override
	public byte[] sm3Hash(byte[] dataInput, byte[] publicKey, byte[] id) {
		byte[] returnData;
		byte[] rightByte;
		byte[] errorByte;
		byte[] bHash = new byte[32];

		// Null input gets a status-only reply of 1 with no digest.
		if (dataInput == null) {
			return MathUtil.intToByteArray(1);
		}
		SM2Signer	sm2 = new SM2Signer();
		SM3Digest sm3 = new SM3Digest();
		// Without a public key the digest covers only the data, and id is ignored.
		if (publicKey == null) {
			sm3.update(dataInput, 0, dataInput.length);
			sm3.doFinal(bHash, 0);
		}
		else {
			//将公钥转成公钥多项式的点
			ECPoint pubkey = sm2.decodePoint(publicKey);

			//公钥点的x坐标
			BigInteger affineX = pubkey.getX().toBigInteger();
			//公钥点的y坐标
			BigInteger affineY = pubkey.getY().toBigInteger();
			// addId runs before update, so whatever it feeds in from the point's affine x and y
			// and the id precedes the message in the digest.
			sm3.addId(affineX, affineY, id);
			sm3.update(dataInput, 0, dataInput.length);
			sm3.doFinal(bHash, 0);
		}
		// stateData+bHash
		returnData = new byte[bHash.length + 4];
		if (bHash != null) {
			// The reply is 36 bytes: status 0 in bytes 0-3 and the 32-byte SM3 digest in bytes
			// 4-35.
			rightByte = MathUtil.intToByteArray(0);
			System.arraycopy(rightByte, 0, returnData, 0, 4);
			System.arraycopy(bHash, 0, returnData, 4, bHash.length);
		}
		else {
			errorByte = MathUtil.intToByteArray(1);
			System.arraycopy(errorByte, 0, returnData, 0, 4);
			System.arraycopy(bHash, 0, returnData, 4, bHash.length);
		}
		return returnData;
	}

	/**
	 * SM2加密
	 *
	 * @param bPubKey  公钥
	 * @param bMessage 明文数据
	 *
	 * @return 返回密文数据，前4字节为状态数据，后面的数据为加密数据
	 */
	@Override
	public byte[] sm2ExternalEncrypt(byte[] bPubKey, byte[] bMessage) {
		byte[] returnData;
		byte[] rightByte;
		byte[] errorByte;

		//实例化sm2算法类
		SM2Signer	sm2	= new SM2Signer();
		byte[] 	encryptedData;

		//加密数据
		encryptedData = sm2.encryptReDer(bPubKey, bMessage);

		// The reply is the ciphertext placed behind four status bytes; for example, 100 ciphertext
		// bytes give a 104-byte array with status 0.
		returnData = new byte[encryptedData.length + 4];
		if (encryptedData != null) {
			rightByte = MathUtil.intToByteArray(0);
			System.arraycopy(rightByte, 0, returnData, 0, 4);
			System.arraycopy(encryptedData, 0, returnData, 4, encryptedData.length);
		}
		else {
			errorByte = MathUtil.intToByteArray(1);
			System.arraycopy(errorByte, 0, returnData, 0, 4);
			System.arraycopy(encryptedData, 0, returnData, 4, encryptedData.length);
		}

		return returnData;

	}

	/**
	 * SM2解密，密文为DER编码的(x, y, hash, c)序列
	 *
	 * @param privateKey    私钥
	 * @param encryptedData 密文数据
	 *
	 * @return 返回明文数据，前4字节为状态数据，后面的数据为解密的明文数据
	 */
	@Override
	public byte[] sm2ExternalDecrypt(byte[] privateKey, byte[] encryptedData) {
		byte[] returnData;
		byte[] rightByte;
		byte[] errorByte;
		byte[] originalData = null;

		//生成SM2密码机对象
		SM2Signer	sm2	= new SM2Signer();

		// The ciphertext must be one DER SEQUENCE of x INTEGER, y INTEGER, hash OCTET STRING and c
		// OCTET STRING, in that order. An element of another type makes its cast throw
		// ClassCastException, and that exception is not caught here.
		ASN1InputStream in = new ASN1InputStream(encryptedData);
		DERObject 		obj	= null;
		try {
			obj = in.readObject();
		}
		catch (IOException e) {
			e.printStackTrace();
			// Unreadable DER gets a status-only reply of 1.
			return MathUtil.intToByteArray(1);
		}
		ASN1Sequence	enSeq	= ASN1Sequence.getInstance(obj);
		DERObject		bXObj 	= enSeq.getObjectAt(0).getDERObject();
		// The integer value is next converted to unsigned bytes, which drops any leading zero sign
		// byte, so only the coordinate's magnitude reaches decrypt.
		DERInteger 		x 		= (DERInteger) bXObj;
		//获取x值
		byte[] 			bX 		= BigIntegers.asUnsignedByteArray(x.getValue());
		DERObject 		bYObj 	= enSeq.getObjectAt(1).getDERObject();
		DERInteger 		y 		= (DERInteger) bYObj;
		byte[]	 		bY		= BigIntegers.asUnsignedByteArray(y.getValue());
		DERObject 		bHashObj= enSeq.getObjectAt(2).getDERObject();
		DEROctetString 	hashOctStr = (DEROctetString)bHashObj;
		//获取Hash值
		byte[] 			bHash 	= hashOctStr.getOctets();
		DERObject 		cObj 	= enSeq.getObjectAt(3).getDERObject();
		DEROctetString 	cOctStr = (DEROctetString)cObj;
		//获取C值
		byte[] 			c 		= cOctStr.getOctets();


		try {
			// Exceptions from either decrypt attempt are swallowed; failure is detected only by
			// originalData still being null.
			originalData = sm2.decrypt(privateKey, bX, bY, bHash, c);
		}
		catch (Exception e) {
		}
		// 失败时改用无填充方式解密
		if(originalData == null) {
			try {
				// The no-padding variant is tried only when the first attempt produced nothing.
				originalData = sm2.decryptNoPadding(privateKey, bX, bY, bHash, c);
			}
			catch (Exception e) {
			}
		}

		// The reply holds status 0 plus the plaintext, or, when both attempts fail, just the four
		// bytes of status 1.
		returnData = new byte[(originalData == null ? 0 : originalData.length) + 4];
		if (originalData != null) {
			rightByte = MathUtil.intToByteArray(0);
			System.arraycopy(rightByte, 0, returnData, 0, 4);
			System.arraycopy(originalData, 0, returnData, 4, originalData.length);
		}
		else {
			errorByte = MathUtil.intToByteArray(1);
			System.arraycopy(errorByte, 0, returnData, 0, 4);
		}

		return returnData;
	}


	/**
	 * Self-test against the native device. It hashes the plaintext with the public key and user
	 * ID, signs the digest, then verifies the last signature, and it stops at the first nonzero
	 * status.
	 */
	private void testSM2Algorithm() {


		byte[] sm2_pubkey =
				{
						-58, -5, 43, 38,
						-51,79, -115, -110,
						2, -28, -122, -17,
						-89, 13, 91, 102,
						58, 117, 47, -118,
						12, 115, -86, 21,
						-20, -102, -76, -80,
						23, -75, -38, 21,
						-37, 104, 59, -84,
						69, 9, 0, -124,
						14, 52, 2, 102,
						87, -78, -99, 92,
						90, -67, 86, 18,
						-23, -114, -116, 58,
						86, -16, 9,
						110, 40, -91, 63,
						-93
				};

		byte[] sm2_prikey =
				{
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0,
						0, 0, 0, 0
				};

		byte[] userid =
				{
						49, 50, 51, 52, 53, 54, 55, 56, 49, 50, 51, 52, 53, 54, 55, 56
				};

		byte[] plaintext = {49, 50, 51, 52, 53, 54, 55, 56};


		SM2Algorithm sm2 = new SM2Algorithm();
		// These calls with null arguments only exercise the methods; their replies are not
		// checked.
		sm2.sm3Hash(null, null, null);
		sm2.sm2ExternalSign(0, null, null);
		sm2.sm2ExternalVerify(0, null, null, null);


		// sm3hash
		byte[] retval = sm2.sm3Hash(plaintext,sm2_pubkey,userid);

		int iret = MathUtil.byte2int(retval, 0);
		if(	iret	!= 0)
		{
			System.out.println("sm3Hash error");
			return;
		}
		System.out.println("sm3Hash OK");
		// Strips the four status bytes so that only the 32-byte digest is signed.
		byte[] sm3val = new byte[retval.length - 4];
		System.arraycopy(retval, 4, sm3val, 0, sm3val.length);

		byte[] sigval = sm2.sm2ExternalSign(0, sm3val, sm2_prikey);

		iret = MathUtil.byte2int(sigval, 0);
		if( iret != 0 )
		{
			System.out.println("Sign Error!");
			return;
		}else
		{
			System.out.println("Sign OK!");
		}


		// The statuses of these repeated signings are not checked, and the last signature is the
		// one verified below.
		for(int i=0;i<10;++i)
		{
			sigval = sm2.sm2ExternalSign(0, sm3val, sm2_prikey);
			System.out.println("Sign OK - "+i+" !");
		}
		byte[] signRet = new byte[sigval.length - 4];
		System.arraycopy(sigval,4,signRet,0,signRet.length);



		byte[] vfy = sm2.sm2ExternalVerify(0,sm3val,signRet,sm2_pubkey);
		iret = MathUtil.byte2int(vfy, 0);
		if( iret != 0 )
		{
			System.out.println("verify Error!");
			return;
		}
		System.out.println("Sign and verify OK!");

	}


	/**
	 * Opens the device directly rather than through getInstance, then runs the self-test.
	 */
	public static void main(String args[]) {

		try {
			System.loadLibrary("smximpl");
			SM2Algorithm sm2 = new SM2Algorithm();

			int ret = sm2.openDevice();
			if (ret != 0) {
				System.out.println("call sm2::openDevice() error");
				return;
			}

			try {
				sm2.testSM2Algorithm();
			}
			finally {
				// Placed in finally so the device is closed even when the test throws.
				sm2.closeDevice();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
