/*
 * Implements elliptic-curve key generation, public-key encryption and decryption, and signing and
 * verification over one fixed prime-field curve, using SM3 as the hash and as the base of the
 * key-derivation function. A static initializer builds the shared curve and base point G once, and
 * every operation multiplies G or a decoded point. Coordinates, keys and signature halves travel
 * as 32-byte big-endian values, left-padded with zeros. Encryption writes either a raw
 * x1||y1||C2||C3 byte layout or a DER SEQUENCE (x1, y1, C3, C2). decryptUseDerData parses the DER
 * form, tries the zero-padded decrypt first and falls back to decryptNoPadding if that throws.
 */
package org.fenvavia.crypto.signers;

import bjca.org.multi.util.LoggerUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERObject;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DERSequence;
import org.fenvavia.crypto.digests.sm3.SM3Digest;
import org.fenvavia.math.ec.ECCurve;
import org.fenvavia.math.ec.ECPoint;
import org.fenvavia.sm4soft.util.ByteUtil;
import org.fenvavia.util.BigIntegers;

public class SM2Signer {
	/**
	 * 椭圆曲线公钥密码算法推荐曲线参数 p为素数域的素数 a,b为椭圆曲线方程y^2=x^3 + ax + b的系数.
	 */
	public final static BigInteger p = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
					+ "00000000FFFFFFFFFFFFFFFF", 16);
	public final static BigInteger a = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
					+ "00000000FFFFFFFFFFFFFFFC", 16);
	public final static BigInteger b = new BigInteger(
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F9"
					+ "2DDBCBD414D940E93", 16);
	/**
	 * 椭圆曲线阶
	 */
	public final static BigInteger n = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052"
					+ "B53BBF40939D54123", 16);
	/**
	 * 基点坐标，其中Gx为基点G的x坐标,Gy为基点G的y坐标
	 */
	public final static BigInteger Gx = new BigInteger(
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660"
					+ "BE1715A4589334C74C7", 16);
	public final static BigInteger Gy = new BigInteger(
			"BC3736A2F4F6779C59BDCEE36B692153D"
					+ "0A9877CC62A474002DF32E52139F0A0", 16);
	public final static BigInteger ZERO = BigInteger.valueOf(0);
	public final static BigInteger ONE = BigInteger.valueOf(1);
	/**
	 * G and sm2Curve are set only in the static block below; the curve must be built before the
	 * base point, because G is created from it.
	 */
	private static ECPoint G = null;
	private static ECCurve sm2Curve = null;
	static {
		sm2Curve = new ECCurve.Fp(p, a, b);
		G = sm2Curve.createPoint(Gx, Gy, false);
	}
	/**
	 * Builds a point with no check that (x, y) satisfies the curve equation; decryption uses
	 * createCheckedPoint instead.
	 */
	public ECPoint createPoint(BigInteger x, BigInteger y, boolean withCompression) {
		return sm2Curve.createPoint(x, y, withCompression);
	}
	
	/**
	 * A 64-byte input is read as raw x||y with 32 bytes each and no format prefix; every other
	 * length goes to the curve's own decoder.
	 */
	public ECPoint decodePoint(byte[] encoded) {
		// 64字节为未压缩的x||y坐标
		if (encoded.length==64){
			byte[] bX = new byte[32];
			byte[] bY = new byte[32];
			System.arraycopy(encoded, 0, bX, 0, 32);
			System.arraycopy(encoded, 32, bY, 0, 32);	

			// Sign argument 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still
			// gives a positive coordinate.
			BigInteger x = new BigInteger(1,bX);
			BigInteger y = new BigInteger(1,bY);
			return createPoint(x,y,false);
		}
		else{
			return sm2Curve.decodePoint(encoded);
		}
	}
	
	/**
	 * Returns 96 bytes laid out as Qx||Qy||d, each field right-aligned in 32 bytes. The outer loop
	 * draws a new key whenever the computed Q fails y^2 = x^3 + ax + b mod p, and logs the field
	 * lengths and values before retrying.
	 */
	public byte[] genKeyPair(){
		byte[] key = new byte[96];
		byte[] bD = null;
		byte[] bX = null;
		byte[] bY = null;

		BigInteger left = null;
        BigInteger rightBigInteger = null;
		do {

	        BigInteger d = null;
	        int nBitLength = n.bitLength();
	        // d is drawn uniformly from [0, 2^bitLength(n)) and rejected while it is 0 or at least
	        // n, so the accepted d lies in [1, n-1].
	        do {
	        	d = new BigInteger(nBitLength, new SecureRandom());
			}while(d.equals(ZERO) || d.compareTo(n)>=0);
	        
	        ECPoint Q = G.multiply(d);
	        key = new byte[96];
	        bD = BigIntegers.asUnsignedByteArray(d);
	        bX = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
	        bY = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());
	        
			BigInteger yBigInteger = Q.getY().toBigInteger();
			BigInteger xBigInteger = Q.getX().toBigInteger();
	        left = yBigInteger.multiply(yBigInteger).mod(p);
	        rightBigInteger = xBigInteger.multiply(xBigInteger.multiply(xBigInteger)).add( a.multiply(xBigInteger) ).add(b).mod(p);

	        if(left.compareTo(rightBigInteger) != 0){
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder(String.valueOf(bX.length)).append(":").append(bY.length).append(":").append(bD.length).toString());
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder("x:").append(xBigInteger.toString()).toString());
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder("y:").append(yBigInteger.toString()).toString());
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder("left:").append(left.toString()).toString());
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder("right:").append(rightBigInteger.toString()).toString());
	        	LoggerUtil.errorlog("genKeyPairSM2", new StringBuilder(String.valueOf(left.compareTo(rightBigInteger))).toString());
	        }
		} while (left.compareTo(rightBigInteger) != 0);

        // asUnsignedByteArray drops leading zero bytes, so each field is right-aligned. For
        // example, a 31-byte X is copied to offset 1 and key[0] stays 0.
        System.arraycopy(bX, 0, key, 32 - bX.length, bX.length);
        System.arraycopy(bY, 0, key, 64 - bY.length, bY.length);
        System.arraycopy(bD, 0, key, 96 - bD.length, bD.length);

        return key;
	}
	/**
	 * 加密
	 * @param byte[] bPubKey 公钥
	 * @param byte[] bMessage 明文消息
	 */
	public byte[] encrypt(byte[] bPubKey, byte[] bMessage){
		// Each attempt takes a fresh random k. The loop repeats only when the derived key stream t
		// is all zero bytes.
		BigInteger k = null;
        byte[] t = null;
        byte[] x2 = null;
        byte[] y2 = null;
        ECPoint C = null;
        do{
            //1. generate random number k
            int nBitLength = n.bitLength();
            k = new BigInteger(nBitLength, new SecureRandom());

            //2. compute C1 = [k]G = (x1, y1)
            C = G.multiply(k);

            //3. judge [h]P=O?
            ECPoint Pb = decodePoint(bPubKey);
            // Integer quotient of the field prime by the order; the public point is multiplied by
            // it before use.
            BigInteger h = ((ECCurve.Fp)sm2Curve).getQ().divide(n);
            ECPoint S = Pb.multiply(h);
            if(S.equals(ZERO)){
                throw new RuntimeException("计算椭圆曲线点S=[k]G结果为0");
            }

            //4. compute [k]P = (x2, y2)
            ECPoint point = Pb.multiply(k);

            //5. compute t = KDF(x2||y2, klen)
            x2 = BigIntegers.asUnsignedByteArray( point.getX().toBigInteger() );
	        y2 = BigIntegers.asUnsignedByteArray( point.getY().toBigInteger() );

	        // Builds the KDF input as x2||y2, each padded to 32 bytes. decrypt rebuilds exactly
	        // this layout.
	        byte[] buf = new byte[64];
	        System.arraycopy(x2, 0, buf, 32 - x2.length, x2.length);
	        System.arraycopy(y2, 0, buf, 64 - y2.length, y2.length);

	        // KDF rounds its length up to a multiple of 32. A 40-byte message yields a 64-byte t,
	        // and XOR then uses only its first 40 bytes. The t.length > 0 guard in the loop
	        // condition matters because new BigInteger on an empty array throws
	        // NumberFormatException, and an empty message gives an empty t.
	        t = KDF(buf, bMessage.length);
        }while( t.length > 0 && new BigInteger(t).equals(ZERO));
        
        //6. compute M' = M ^ t
        byte[] C2 = XOR(bMessage, t);
        
        //7. compute C3 = hash(x2 || M || y2)
        byte[] input = new byte[64 + bMessage.length];
        // The hash input is x2 in bytes [0,32), the message from byte 32, and y2 in the last 32
        // bytes.
        System.arraycopy(x2, 0, input, 32 - x2.length, x2.length);
        System.arraycopy(bMessage, 0, input, 32, bMessage.length);
        System.arraycopy(y2, 0, input, input.length - y2.length, y2.length);
		
		byte[] C3 = hash(input);
        
        //8. output (x1||y1||C2||C3)
        byte[] bX = BigIntegers.asUnsignedByteArray(C.getX().toBigInteger());
        byte[] bY = BigIntegers.asUnsignedByteArray(C.getY().toBigInteger());
        // Output layout is x1 [0,32), y1 [32,64), C2 [64, 64+len) and the 32-byte C3 at the end. A
        // 10-byte message gives a 106-byte result.
        int len = 96 + bMessage.length;
        byte[] out = new byte[len];
        System.arraycopy(bX, 0, out, 32 - bX.length, bX.length);
        System.arraycopy(bY, 0, out, 64 - bY.length, bY.length);

        System.arraycopy(C2, 0, out, 64, C2.length);
        System.arraycopy(C3, 0, out, len - C3.length, C3.length);
        
		return out;
	}
	
	/**
	 * Runs the same steps as encrypt and differs only in how the result is packaged.
	 */
	public byte[] encryptReDer(byte[] bPubKey, byte[] bMessage)
	{
		BigInteger k = null;
        byte[] t = null;
        byte[] x2 = null;
        byte[] y2 = null;
        ECPoint C = null;
        do{
            //1. generate random number k
            int nBitLength = n.bitLength();
            k = new BigInteger(nBitLength, new SecureRandom());

            //2. compute C1 = [k]G = (x1, y1)
            C = G.multiply(k);

            //3. judge [h]P=O?
            ECPoint Pb = decodePoint(bPubKey);
            BigInteger h = ((ECCurve.Fp)sm2Curve).getQ().divide(n);
            ECPoint S = Pb.multiply(h);
            if(S.equals(ZERO)){
                throw new RuntimeException("计算椭圆曲线点S=[k]G结果为0");
            }

            //4. compute [k]P = (x2, y2)
            ECPoint point = Pb.multiply(k);

            //5. compute t = KDF(x2||y2, klen)
            x2 = BigIntegers.asUnsignedByteArray( point.getX().toBigInteger() );
	        y2 = BigIntegers.asUnsignedByteArray( point.getY().toBigInteger() );

	        byte[] buf = new byte[64];
	        System.arraycopy(x2, 0, buf, 32 - x2.length, x2.length);
	        System.arraycopy(y2, 0, buf, 64 - y2.length, y2.length);

	        t = KDF(buf, bMessage.length);
        }while( t.length > 0 && new BigInteger(t).equals(ZERO));
        
        //6. compute M' = M ^ t
        byte[] C2 = XOR(bMessage, t);
        
        //7. compute C3 = hash(x2 || M || y2)
        byte[] input = new byte[64 + bMessage.length];
        System.arraycopy(x2, 0, input, 32 - x2.length, x2.length);
        System.arraycopy(bMessage, 0, input, 32, bMessage.length);
        System.arraycopy(y2, 0, input, input.length - y2.length, y2.length);
		
		byte[] C3 = hash(input);
        
        //8. output DER SEQUENCE (x1, y1, C3, C2)
		ASN1EncodableVector enVector = new ASN1EncodableVector();
		// DER INTEGERs carry their own minimal signed length, so no zero padding is applied here.
		// decryptUseDerData strips the sign byte when it reads them back.
		DERObject x = new DERInteger(C.getX().toBigInteger());
		DERObject y = new DERInteger(C.getY().toBigInteger());
		
		DEROctetString hashOctStr = new DEROctetString(C3);
		DEROctetString enOctStr = new DEROctetString(C2);
		enVector.add(x);
		enVector.add(y);
		// The hash C3 is added before the ciphertext C2, which is the reverse of the raw layout in
		// encrypt.
		enVector.add(hashOctStr);
		enVector.add(enOctStr);
		
		DERSequence enSeq = new DERSequence(enVector);
	    
		return enSeq.getDEREncoded();
	}
	
	/**
	 * 解密
	 * @param byte[] bPriKey 私钥
	 * @param byte[] bX C1的x坐标
	 * @param byte[] bY C1的y坐标
	 * @param byte[] bM C3
	 * @param byte[] bC C2
	 * 加密密文结构为bX||bY||bC||bM
	 */
	public byte[] decrypt(byte[] bPriKey, byte[] bX, byte[] bY, byte[] bM, byte[] bC){
		//1. get [dB]C1 = (x2, y2)
        ECPoint C1 = createCheckedPoint(new BigInteger(1, bX), new BigInteger(1, bY));
        // C1 has already been checked for range and curve membership before it is multiplied by
        // the private key. Every failure, whether a bad point, an all-zero key stream or a hash
        // mismatch, is a RuntimeException, so the method never returns null.
        BigInteger dB = new BigInteger(1, bPriKey);
        ECPoint point = C1.multiply(dB);

        //2. compute t = KDF(x2 || y2, klen)
        byte[] x2 = BigIntegers.asUnsignedByteArray( point.getX().toBigInteger() );
        byte[] y2 = BigIntegers.asUnsignedByteArray( point.getY().toBigInteger() );

        // Pads x2 and y2 to 32 bytes each, so the result matches what encrypt produced.
        byte[] buf = new byte[64];
        System.arraycopy(x2, 0, buf, 32 - x2.length, x2.length);
        System.arraycopy(y2, 0, buf, 64 - y2.length, y2.length);

        
        byte[] C2 = bC;
        // The key-stream length comes from the ciphertext C2, so the recovered message has the
        // same length as bC.
        byte[] t = KDF(buf,  C2.length);
        if (t.length > 0 && new BigInteger(t).equals(ZERO)){
            throw new RuntimeException("计算t=KDF(x2||y2, klen)结果为0");
        }

        //3. M' = C2 ^ t
        byte[] message = XOR(C2, t);
        
        //4. u = hash(x2 || M' || y2)
        byte[] input = new byte[64 + message.length];
        System.arraycopy(x2, 0, input, 32 - x2.length, x2.length);
        System.arraycopy(message, 0, input, 32, message.length);
        System.arraycopy(y2, 0, input, input.length - y2.length, y2.length);
		
		byte[] u = hash(input);
        
        //5. judge if u = C3 ?
        byte[] C3 = bM;
        // Arrays.equals also returns false when bM is not 32 bytes long, which leads to the
        // mismatch exception.
        if( Arrays.equals(u, C3) ){
            return message;
        } else{
            throw new RuntimeException("哈希结果不一致");
        }
	}
	
	/**
	 * Same as decrypt, except that x2 and y2 keep their minimal unsigned lengths in both the KDF
	 * input and the hash input. When both are 32 bytes the two methods agree. They differ only
	 * when a coordinate begins with a zero byte; a 31-byte x2, for example, gives a 63-byte KDF
	 * input.
	 */
	public byte[] decryptNoPadding(byte[] bPriKey, byte[] bX, byte[] bY, byte[] bM, byte[] bC)
	{
		//1. get [dB]C1 = (x2, y2)
        ECPoint C1 = createCheckedPoint(new BigInteger(1, bX), new BigInteger(1, bY));
        BigInteger dB = new BigInteger(1, bPriKey);
        ECPoint point = C1.multiply(dB);

        //2. compute t = KDF(x2 || y2, klen)
        byte[] x2 = BigIntegers.asUnsignedByteArray( point.getX().toBigInteger() );
        byte[] y2 = BigIntegers.asUnsignedByteArray( point.getY().toBigInteger() );

        byte[] buf = new byte[x2.length + y2.length];
        System.arraycopy(x2, 0, buf, 0, x2.length);
        System.arraycopy(y2, 0, buf, x2.length, y2.length);

        byte[] C2 = bC;
        byte[] t = KDF(buf,  C2.length);
        if (t.length > 0 && new BigInteger(t).equals(ZERO)){
            throw new RuntimeException("计算t=KDF(x2||y2, klen)结果为0");
        }

        //3. M' = C2 ^ t
        byte[] message = XOR(C2, t);
        
        //4. u = hash(x2 || M' || y2)
        byte[] input = new byte[x2.length + y2.length + message.length];
        System.arraycopy(x2, 0, input, 0, x2.length);
        System.arraycopy(message, 0, input, x2.length, message.length);
        System.arraycopy(y2, 0, input, x2.length + message.length, y2.length);
		
		byte[] u = hash(input);
        
        //5. judge if u = C3 ?
        byte[] C3 = bM;
        if( Arrays.equals(u, C3) )
            return message;

        else
        	throw new RuntimeException("哈希结果不一致");
	}
	
	
	
	/**
	 * Expects a SEQUENCE of INTEGER, INTEGER, OCTET STRING and OCTET STRING, in the order
	 * encryptReDer writes them. Any other element type raises ClassCastException at the casts
	 * below.
	 */
	public byte[] decryptUseDerData(byte[] bPriKey, byte[] bCipher) throws IOException
	{
		ASN1InputStream in = new  ASN1InputStream(bCipher);
        DERObject obj = in.readObject();
		ASN1Sequence enSeq = ASN1Sequence.getInstance(obj);
		
		DERObject bXObj = enSeq.getObjectAt(0).getDERObject();
		DERInteger x = (DERInteger) bXObj;
		// Converts the signed DER value back to unsigned bytes, dropping the extra zero byte DER
		// adds when the high bit is set.
		byte[] bX = BigIntegers.asUnsignedByteArray( x.getValue() );

		DERObject bYObj = enSeq.getObjectAt(1).getDERObject();
		DERInteger y = (DERInteger) bYObj;
		byte[] bY = BigIntegers.asUnsignedByteArray( y.getValue() );
		
		DERObject bHashObj = enSeq.getObjectAt(2).getDERObject();
		DEROctetString hashOctStr = (DEROctetString) bHashObj;
		byte[] bHash = hashOctStr.getOctets();
		
		DERObject cObj = enSeq.getObjectAt(3).getDERObject();
		DEROctetString cOctStr = (DEROctetString) cObj;
		byte[] c = cOctStr.getOctets();
		
		byte[] decData = null;
		try {
			// Any exception from the padded decrypt is swallowed, and decryptNoPadding is tried
			// next. An exception from that second attempt propagates to the caller.
			decData = decrypt(bPriKey, bX, bY, bHash, c);
		}catch(Exception ex){
			// fall back to the unpadded coordinate layout below
		}
		
		// decData is null only when decrypt threw, because decrypt either returns a message or
		// throws.
		if (decData==null){
			decData = decryptNoPadding(bPriKey, bX, bY, bHash, c);
		}
		return decData;
	}

	/**
	 * 校验坐标满足曲线方程y^2=x^3 + ax + b后创建点
	 */
	private ECPoint createCheckedPoint(BigInteger x, BigInteger y) {
		// Both coordinates must lie in [0, p-1] and satisfy y^2 = x^3 + ax + b mod p before a
		// point is built.
		if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0) {
			throw new RuntimeException("椭圆曲线点C1坐标超出范围");
		}
		BigInteger left = y.multiply(y).mod(p);
		BigInteger right = x.multiply(x).multiply(x).add(a.multiply(x)).add(b).mod(p);
		if (left.compareTo(right) != 0) {
			throw new RuntimeException("椭圆曲线点C1不在曲线上");
		}
		return createPoint(x, y, false);
	}

	/**
	 * 密码杂凑算法
	 */
	private byte[] hash(byte[] input) {
		// A new digest is created on each call, so calls share no state. The output is always 32
		// bytes.
		SM3Digest digest = new SM3Digest();
		digest.update(input, 0, input.length);
		byte[] sm3=new byte[32];
		digest.doFinal(sm3, 0);
		return sm3;
	}
	
	/**
	 * The result length follows x, and y must be at least as long. KDF guarantees this by rounding
	 * its output up.
	 */
	private byte[] XOR(byte[] x, byte[] y){
		byte[] z = new byte[x.length];
		for(int i = 0; i < z.length; ++i){
			z[i] = (byte) (x[i] ^ y[i]);
		}
		
		return z;
	}	
	/**
	 * Concatenates 32-byte SM3 digests of Z||int2bytes(counter), with the counter starting at 1,
	 * until the rounded-up length is filled. For klen 33, i is 64, so two blocks are hashed with
	 * counters 1 and 2. For klen 0, an empty array is returned.
	 */
	private byte[] KDF(byte[] Z, int klen) {
		final int blockSize = 32;
		int i = (klen % blockSize == 0) ? klen : (klen / blockSize + 1)
				* blockSize;

		byte[] out = new byte[i];
		int sk = 1;
		SM3Digest sm3 = null;
		byte[] hash = null, buf = null;
		int outOffset = 0;
		for (int k = 0; k < (i / blockSize); k++) {
			sm3 = new SM3Digest();
			// The post-increment hashes the current counter value and then advances it for the
			// next block.
			buf = byteArrayCat(Z, int2bytes(sk++));
			sm3.update(buf, 0, buf.length);
			hash = new byte[32];
			sm3.doFinal(hash, 0);
			System.arraycopy(hash, 0, out, outOffset, hash.length);
			outOffset += hash.length;
		}
		return out;
	}

	private byte[] byteArrayCat(byte[] x, byte[] y) {
		byte[] out = new byte[x.length + y.length];
		System.arraycopy(x, 0, out, 0, x.length);
		System.arraycopy(y, 0, out, x.length, y.length);
		return out;
	}
	
	private byte[] int2bytes(int num){
		return ByteUtil.int2bytes(num);
	}

	//签名算法
	public byte[] sign(byte[] bPriKey, byte[] bHash) {
		// The key and the digest must each be exactly 32 bytes. The output is r||s, with each half
		// right-aligned in 32 bytes. Nonces are redrawn until r and s meet the conditions the
		// loops test.
		if (bPriKey == null) {
			throw new RuntimeException("Private key is null");
		}
		if (bPriKey.length != 32) {
			throw new RuntimeException("Private Key length: "
					+ (bPriKey.length * 8) + "bits");
		}
		if (bHash == null) {
			throw new RuntimeException("Hash is null");
		}
		if (bHash.length != 32) {
			throw new RuntimeException("Hash length: " + (bHash.length * 8)
					+ "bits");
		}

		BigInteger e = new BigInteger(1, bHash);

		BigInteger r = null;
		BigInteger s = null;
		do {
			BigInteger k = null;
			do {
				do {
					int nBitLength = n.bitLength();
					k = new BigInteger(nBitLength, new SecureRandom());
				} while (k.equals(ZERO));

				ECPoint p = G.multiply(k);
				BigInteger x = p.getX().toBigInteger();
				// r = (e + x1) mod n. For example, e = 5 with x1 = n - 5 gives r = 0, and a new k
				// is drawn.
				r = e.add(x);
				r = r.mod(n);
			} while (r.equals(ZERO) || r.add(k).equals(n));
			BigInteger d = new BigInteger(1, bPriKey);
			s = d.multiply(r);
			s = k.subtract(s).mod(n);
			// s = (1 + d)^-1 * (k - r*d) mod n. modInverse throws ArithmeticException if 1 + d
			// shares a factor with n.
			s = s.multiply(ONE.add(d).modInverse(n)).mod(n);
		} while (s.equals(ZERO));

		byte[] bR = BigIntegers.asUnsignedByteArray(r);
		byte[] bS = BigIntegers.asUnsignedByteArray(s);
		byte[] signature = new byte[64];
		System.arraycopy(bR, 0, signature, 32 - bR.length, bR.length);
		System.arraycopy(bS, 0, signature, 64 - bS.length, bS.length);
		return signature;
	}

	// 验签
	public boolean verify(byte[] bPubKey, byte[] bHash, byte[] bSignature) {
		// The public key is read as raw 64-byte x||y, and the signature as r in the first 32 bytes
		// and s in the next 32. The method returns false when r or s falls outside [1, n-1] or
		// when t = (r + s) mod n is zero. Otherwise it accepts only if (e + x of [s]G + [t]P) mod
		// n equals r.
		if (bPubKey == null) {
			throw new RuntimeException("Public key is null");
		}
		if (bPubKey.length != 64) {
			throw new RuntimeException("Public Key length: "
					+ (bPubKey.length * 8) + "bits");
		}
		if (bHash == null) {
			throw new RuntimeException("Hash is null");
		}
		if (bHash.length != 32) {
			throw new RuntimeException("Invalid Hash length: "
					+ (bHash.length * 8) + "bits");
		}

		BigInteger e = new BigInteger(1, bHash);
		// get r and s
		byte[] bR = new byte[32];
		byte[] bS = new byte[32];
		System.arraycopy(bSignature, 0, bR, 0, 32);
		System.arraycopy(bSignature, 32, bS, 0, 32);
		BigInteger r = new BigInteger(1, bR);
		BigInteger s = new BigInteger(1, bS);

		// 获取公钥的x,y值
		byte[] bX = new byte[32];
		byte[] bY = new byte[32];
		System.arraycopy(bPubKey, 0, bX, 0, 32);
		System.arraycopy(bPubKey, 32, bY, 0, 32);
		BigInteger x = new BigInteger(1, bX);
		BigInteger y = new BigInteger(1, bY);
		// 检查r,s的范围,必须是在[1,n-1]
		if ((r.compareTo(ONE) >= 0) && (r.compareTo(n) < 0)) {
			if ((s.compareTo(ONE) >= 0) && (s.compareTo(n)) < 0) {
				BigInteger t = r.add(s);
				t = t.mod(n);
				if (t.equals(ZERO)) {
					return false;
				} else {
					ECPoint P = createPoint(x, y, false);
					ECPoint T1 = G.multiply(s);
					ECPoint T2 = P.multiply(t);
					ECPoint T = T1.add(T2);
					// R reuses the signing formula r = (e + x1) mod n, so the two match only when
					// the point built here equals the signer's [k]G.
					BigInteger R = e.add(T.getX().toBigInteger());
					R = R.mod(n);
					return R.equals(r);
				}
			}
		}
		return false;

	}

}
