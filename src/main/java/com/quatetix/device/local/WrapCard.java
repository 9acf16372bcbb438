/*
 * Wraps SM2/SM3 and RSA operations from a Card device so callers get plain byte arrays, DER
 * structures or Base64 strings. Each device call returns a buffer whose first four bytes are a
 * status integer (zero means success), followed by the payload, and every wrapper checks that
 * status before slicing the payload out. Signing methods hash with SM3 over the data, the 64-byte
 * public key and a fixed ID, then sign the digest and DER-encode r and s as a SEQUENCE;
 * verification reverses this. The PKCS#10 builders chain key-pair data, DER encoding and that
 * signing path into a Base64 certification request, and main exercises the RSA paths.
 */
package com.quatetix.device.local;

import bjca.org.multi.util.LoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;

import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERBitString;
import org.fenvavia.asn1.DEREncodable;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DEROutputStream;
import org.fenvavia.asn1.DERSequence;
import org.fenvavia.asn1.pkcs.CertificationRequest;
import org.fenvavia.asn1.pkcs.CertificationRequestInfo;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.SubjectPublicKeyInfo;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.asn1.x9.X9ObjectIdentifiers;
import org.fenvavia.crypto.digests.SHA1Digest;
import org.fenvavia.crypto.digests.SHA256Digest;
import org.fenvavia.crypto.digests.SHA512Digest;
import org.fenvavia.crypto.params.RSAPrivateCrtKeyParameters;
import org.fenvavia.crypto.signers.BJCASigner;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.fenvavia.sm2soft.SM2Algorithm;
import org.fenvavia.sm2soft.SM2JavaAlgorithm;
import org.fenvavia.util.BigIntegers;
import org.fenvavia.util.ByteArrayUtil;
import org.fenvavia.util.MathUtil;
import org.fenvavia.util.PrintUtil;
import org.fenvavia.util.encoders.Base64;

/**
 * Holds one device instance for its lifetime; RSA key generation instead goes through
 * Card.getInstance().
 */
public class WrapCard {
	/**
	 * Every SM2/SM3 wrapper and the random and external-sign paths dispatch through this; its
	 * runtime class decides the branches in genRandom and externalSign.
	 */
	private Card device = null;
	
	/**
	 * The device is fetched from the SM2JavaAlgorithm singleton accessor, so the Card branch of
	 * genRandom and the device-status branches of externalSign only run if that accessor returns a
	 * class matching those tests.
	 */
	public WrapCard(){
		device = SM2JavaAlgorithm.getInstance();
	}
	

	
	//1、先对摘要再签名(SM3WithSM2)
	public byte[] sm3WithSM2Sign(byte[] src, X509CertificateStructure strucCert, byte[] bPriKey) throws IOException{
		// 获取证书的公钥
		SubjectPublicKeyInfo spki = strucCert.getSubjectPublicKeyInfo();
		// The certificate's key bit string starts with a one-byte point format prefix, so bytes
		// 1..64 are taken as the raw X||Y coordinates that the device calls expect; a key shorter
		// than 65 bytes makes arraycopy throw.
		byte[] bPubKey = spki.getPublicKeyData().getBytes();
		byte[] publicKey = new byte[64];
		System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
		
		// The same fixed ID string is used by every sign and verify method here, and the SM3
		// digest depends on it, so a signature made here verifies only with that same ID.
		byte[] id = "1234567812345678".getBytes();
        //1、先对src数据进行摘要
        int rv = 0;
        // sm3Hash mixes the public key and ID into the digest, so the signer's public key must
        // match the private key for the signature to verify.
        byte[] buffer =  device.sm3Hash(src, publicKey, id);
        // Status is read from the first four bytes; on failure this variant returns null rather
        // than throwing.
        rv = MathUtil.byte2int(buffer, 0);
        byte[] hash = null;
        if(rv != 0){
            return null;
        }
        
        //2、获取sm3杂凑值
        hash = new byte[buffer.length - 4];
        // Everything after the four status bytes is taken as the digest, so its length follows
        // whatever the device returned.
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        //3、对hash进行签名
        int algId = Card.SM2_SM3;		//外部密钥
        // Card.SM2_SM3 selects signing with the private key bytes passed in rather than a key held
        // on the device.
        buffer = device.sm2ExternalSign(algId, hash, bPriKey);
        rv = MathUtil.byte2int(buffer, 0);
        if(rv != 0){
            return null;
        }
        
        // The sign buffer is laid out as status (bytes 0-3), r (bytes 4-35) and s (bytes 36-67); a
        // shorter buffer makes the copies throw.
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 36, s, 0, 32);
        
        // Signum 1 makes r and s non-negative, so a value whose top bit is set is DER-encoded with
        // an extra leading zero byte (33 content bytes).
        DERInteger derR = new DERInteger(new BigInteger(1,r));
        DERInteger derS = new DERInteger(new BigInteger(1,s));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(derR);
        v.add(derS);
        DERSequence seq = new DERSequence(v);
        // The result is the DER SEQUENCE { r, s }, the form that the verify methods parse back.
        byte[] derSign = this.writeDERObj2Bytes(seq);

        return derSign;
	}
	
	//1、先对摘要再签名(SM3WithSM2)
	public byte[] sm3WithSM2SignUtil(byte[] src, byte[] publicKey, byte[] privateKey) throws SignatureException{

		// Same flow as sm3WithSM2Sign, but the caller supplies the 64-byte X||Y key directly and
		// every failure becomes a SignatureException instead of null.
		byte[] id = "1234567812345678".getBytes();
        //1、先对src数据进行摘要
        int rv = 0;
        byte[] buffer =  device.sm3Hash(src, publicKey, id);
        rv = MathUtil.byte2int(buffer, 0);
        byte[] hash = null;
        if(rv != 0){
        	// The status is shown in hex in the message, for example rv 10 becomes "rv[0xa]".
        	throw new SignatureException("sm3 failed, rv[0x"+Integer.toHexString(rv)+"]");
        }
        
        //2、获取sm3杂凑值
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        //3、对hash进行签名
        int algId = Card.SM2_SM3;		//外部密钥
        buffer = device.sm2ExternalSign(algId, hash, privateKey);
        rv = MathUtil.byte2int(buffer, 0);
        if(rv != 0){
        	throw new SignatureException("external sign failed, rv[0x"+Integer.toHexString(rv)+"]");
        }
        
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 36, s, 0, 32);
        
        DERInteger derR = new DERInteger(new BigInteger(1,r));
        DERInteger derS = new DERInteger(new BigInteger(1,s));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(derR);
        v.add(derS);
        DERSequence seq = new DERSequence(v);
        try {
        	byte[] derSign = this.writeDERObj2Bytes(seq);
        	
        	return derSign;
        } catch (IOException e) {
			// Only the message survives; the original IOException is not attached as the cause.
			throw new SignatureException(e.getMessage());
		}
	}

	//2、杂凑
	public byte[] sm3(byte[] inData, byte[] publicKey, byte[] id) throws IOException{
		// Returns just the digest with the status prefix removed, or null when the device reports
		// a non-zero status.
		int rv = 0;
		byte[] buffer = null;
		buffer = device.sm3Hash(inData, publicKey, id);
        rv = MathUtil.byte2int(buffer, 0);
        byte[] hash = null;
        if(rv != 0){
            return null;
        }
        
        //2、获取sm3杂凑值
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        return hash;
	}
	
	/**
	 * 说明：对hash化后的数据进行签名
	 * @param hashedData
	 * @param bPriKey
	 * @return
	 * @throws IOException
	 */
	public byte[] sm2SignWithHashedData(byte[] hashedData, byte[] bPriKey) throws IOException{
		// No hashing happens here, so hashedData must already be the SM3 digest that sm3 would
		// produce for the signer's key and ID.
		int algId = Card.SM2_SM3;		//外部密钥
        byte[] buffer = device.sm2ExternalSign(algId, hashedData, bPriKey);
        int rv = MathUtil.byte2int(buffer, 0);
        if(rv != 0){
            return null;
        }
        
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 36, s, 0, 32);
        
        DERInteger derR = new DERInteger(new BigInteger(1,r));
        DERInteger derS = new DERInteger(new BigInteger(1,s));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(derR);
        v.add(derS);
        DERSequence seq = new DERSequence(v);
        byte[] derSign = this.writeDERObj2Bytes(seq);
        
		return derSign;
	}
	
	//验签先对摘要再签名(SM3WithSM2)(外部公钥)
	public boolean vefiySM3WithSM2Sign(byte[] src, X509CertificateStructure strcCert, byte[] signedData) throws IOException{
		// 获取证书的公钥
		SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
		// Extracts the 64-byte X||Y key the same way the sign path does, dropping the leading
		// format byte.
		byte[] bPubKey = spki.getPublicKeyData().getBytes();
		byte[] publicKey = new byte[64];
		System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
		
		byte[] id = "1234567812345678".getBytes();
		//1、先对src数据进行摘要
		int rv = 0;
		byte[] buffer = device.sm3Hash(src, publicKey, id); 
        rv = MathUtil.byte2int(buffer, 0);
        byte[] hash = null;
        if(rv != 0){
            // A hash failure is reported as false, the same result as a bad signature.
            return false;
        }
        
        //2、获取sm3杂凑值
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        //3、对签名值进行验签
        int algId = Card.SM2_SM3;
        // signedData must be a DER SEQUENCE whose first two elements are INTEGERs; other input
        // makes the casts or parsing throw instead of returning false.
        ASN1Sequence seqSign = (ASN1Sequence)DerUtil.writeBytesToDERObj(signedData);
        DERInteger derR = (DERInteger)seqSign.getObjectAt(0);
        DERInteger derS = (DERInteger)seqSign.getObjectAt(1);
        // asUnsignedByteArray drops any sign-padding zero, so a 33-byte DER integer comes back as
        // 32 bytes.
        byte[] r = BigIntegers.asUnsignedByteArray(derR.getValue());
        byte[] s = BigIntegers.asUnsignedByteArray(derS.getValue());
        
        byte[] signature = new byte[64];
        // Each value is right-aligned in its 32-byte half with leading zeros, so a 31-byte r is
        // copied from offset 1 and a 30-byte s from offset 34.
        System.arraycopy(r, 0, signature, 32-r.length, r.length);
        System.arraycopy(s, 0, signature, 64-s.length, s.length);
        
        // The device verifies the digest against the fixed 64-byte r||s and the public key; any
        // non-zero status counts as failure.
        buffer = device.sm2ExternalVerify(algId, hash, signature, publicKey);
        rv = MathUtil.byte2int(buffer, 0);
        if(rv != 0){
            // The failure status goes to stderr, while the caller only sees false.
            System.err.println("external verify failed, rv[0x"+Integer.toHexString(rv)+"]");
            return false;
        }
        return true;
	}	
	
	//验签先对摘要再签名(SM3WithSM2)(外部公钥)
		public boolean vefiySM3WithSM2Sign(byte[] src, byte[] publicKey, byte[] signedData) throws IOException{

			// Raw-key overload: publicKey must already be the 64-byte X||Y form, since it feeds
			// both the digest and verification.
			byte[] id = "1234567812345678".getBytes();
			//1、先对src数据进行摘要
			int rv = 0;
			byte[] buffer = device.sm3Hash(src, publicKey, id); 
	        rv = MathUtil.byte2int(buffer, 0);
	        byte[] hash = null;
	        if(rv != 0){
	            return false;
	        }
	        
	        //2、获取sm3杂凑值
	        hash = new byte[buffer.length - 4];
	        System.arraycopy(buffer, 4, hash, 0, hash.length);
	        
	        //3、对签名值进行验签
	        int algId = Card.SM2_SM3;
	        ASN1Sequence seqSign = (ASN1Sequence)DerUtil.writeBytesToDERObj(signedData);
	        DERInteger derR = (DERInteger)seqSign.getObjectAt(0);
	        DERInteger derS = (DERInteger)seqSign.getObjectAt(1);
	        byte[] r = BigIntegers.asUnsignedByteArray(derR.getValue());
	        byte[] s = BigIntegers.asUnsignedByteArray(derS.getValue());
	        
	        byte[] signature = new byte[64];
	        System.arraycopy(r, 0, signature, 32-r.length, r.length);
	        System.arraycopy(s, 0, signature, 64-s.length, s.length);
	        
	        buffer = device.sm2ExternalVerify(algId, hash, signature, publicKey);
	        rv = MathUtil.byte2int(buffer, 0);
	        if(rv != 0){
	            System.err.println("external verify failed, rv[0x"+Integer.toHexString(rv)+"]");
	            return false;
	        }
	        return true;
		}	

		//对hash化后的数据验签(外部公钥)
		public boolean vefiySm2SignWithHashedData(byte[] hashedData, X509CertificateStructure strcCert, byte[] signedData) throws IOException{
			// 获取证书的公钥
			SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
			// Takes the key from the certificate as above, but skips hashing, so hashedData must
			// be the SM3 digest built with the signer's key and the fixed ID.
			byte[] bPubKey = spki.getPublicKeyData().getBytes();
			byte[] publicKey = new byte[64];
			System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
	        
	        //对签名值进行验签
	        int algId = Card.SM2_SM3;
	        ASN1Sequence seqSign = (ASN1Sequence)DerUtil.writeBytesToDERObj(signedData);
	        DERInteger derR = (DERInteger)seqSign.getObjectAt(0);
	        DERInteger derS = (DERInteger)seqSign.getObjectAt(1);
	        byte[] r = BigIntegers.asUnsignedByteArray(derR.getValue());
	        byte[] s = BigIntegers.asUnsignedByteArray(derS.getValue());
	        
	        byte[] signature = new byte[64];
	        System.arraycopy(r, 0, signature, 32-r.length, r.length);
	        System.arraycopy(s, 0, signature, 64-s.length, s.length);
	        
	        // Verification runs directly on the caller's digest; the r||s packing above matches
	        // the other verify methods.
	        byte[] buffer = device.sm2ExternalVerify(algId, hashedData, signature, publicKey);
	        int rv = MathUtil.byte2int(buffer, 0);
	        if(rv != 0){
	            System.err.println("external verify failed, rv[0x"+Integer.toHexString(rv)+"]");
	            return false;
	        }
	        return true;		
		}
	
	//SM2加密
	public byte[] sm2Encrypt(X509CertificateStructure strcCert, byte[] bMessage){
		// 获取证书的公钥
		SubjectPublicKeyInfo spki = strcCert.getSubjectPublicKeyInfo();
		// Encryption needs only the public key, taken from the certificate as the 64 bytes after
		// the format byte.
		byte[] bPubKey = spki.getPublicKeyData().getBytes();
		byte[] publicKey = new byte[64];
		System.arraycopy(bPubKey, 1, publicKey, 0, publicKey.length);
	
		// The ciphertext layout is whatever the device emits; sm2Decrypt expects the same layout
		// back.
		byte[] buffer = device.sm2ExternalEncrypt(publicKey, bMessage);
        int rv = MathUtil.byte2int(buffer, 0);
        byte[] enData = null;
        if(rv != 0){
            return null;
        }
        
        // Returns the ciphertext without its four status bytes, or null on a non-zero status.
        enData = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, enData, 0, enData.length);
        
        return enData;
	}
	
	//SM2解密
	public byte[] sm2Decrypt(byte[] privateKey, byte[] encryptedData){

        // privateKey is the raw key in the form the device takes; null is returned on any non-zero
        // status.
        byte[] buffer = device.sm2ExternalDecrypt(privateKey, encryptedData);
        int rv = MathUtil.byte2int(buffer, 0);
        byte[] deData = null;
        if(rv != 0){
            return null;
        }  
          
        // The plaintext length is the buffer length minus the four status bytes.
        deData = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, deData, 0, deData.length);
        
        return deData;
	}

	
	//p10应用生成方法
	public String p10GeneratorString_SM2(String dn, DeviceKeyPair keyPair) throws Exception{
        // keyPair must hold the raw 64-byte X||Y public key and the private key in the form
        // genSm2Keypair returns.
        byte[] privateKey = keyPair.getPrivateKey();
        byte[] publicKey = keyPair.getPublicKey();
        
        //2、构造SubjectPublicKeyInfo项
        byte[] bPubKey = new byte[publicKey.length + 1];
        // Restores the one-byte format prefix removed elsewhere, giving the 65-byte point stored
        // in SubjectPublicKeyInfo.
        System.arraycopy(new byte[]{0x04}, 0, bPubKey, 0, 1);
        System.arraycopy(publicKey, 0, bPubKey, 1, publicKey.length);

        //构造SubjectPublicKeyInfo项：
        AlgorithmIdentifier keyAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,new DERObjectIdentifier("1.2.156.10197.1.301"));
        // The key algorithm is id_ecPublicKey, with the curve identifier string above as its
        // parameter.
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(keyAlg, bPubKey);
        
        //以上获得了CertificationRequestInfo对象的三个参数
        X509Name subject = new X509Name(dn);
        // No attributes are passed, so the request carries only subject and key.
        CertificationRequestInfo certReqInfo = new CertificationRequestInfo(subject, spki, null);
        // The DER bytes of the request info are exactly what is hashed and signed, so any change
        // to the subject or key after this point would invalidate the signature.
        byte[] bReqInfo = writeDERObj2Bytes(certReqInfo.getDERObject());

        //对DER编码数据进行摘要签名
        byte[] derSign = this.sm3WithSM2SignUtil(bReqInfo, publicKey, privateKey);

        //构造CertificationRequest对象：
        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.501"));
        // The DER signature from sm3WithSM2SignUtil is wrapped whole as the BIT STRING, with the
        // signature algorithm identifier above.
        CertificationRequest certReq = new CertificationRequest(certReqInfo, signAlg, new DERBitString(derSign));
        
        byte[] bP10 = writeDERObj2Bytes(certReq.getDERObject());
        // The result is the Base64 of the full DER request, with no PEM header lines.
        String strBase64P10 = new String(Base64.encode(bP10));
               
        return strBase64P10;
	}
	
	//p10应用生成方法
		public String p10GeneratorString_SM2(String dn, DeviceKeyPair keyPair,FileOutputStream fOutputStream) throws Exception{
	        // Builds the same request as the two-argument overload, but records each intermediate
	        // value as Base64 text in a buffer for tracing.
	        byte[] privateKey = keyPair.getPrivateKey();
	        byte[] publicKey = keyPair.getPublicKey();
	        
	        StringBuffer sBuffer=new StringBuffer();
	        sBuffer.append("publicKey: "+ Base64.encode_str(publicKey)+"\n");
	        //2、构造SubjectPublicKeyInfo项
	        byte[] bPubKey = new byte[publicKey.length + 1];
	        System.arraycopy(new byte[]{0x04}, 0, bPubKey, 0, 1);
	        System.arraycopy(publicKey, 0, bPubKey, 1, publicKey.length);

	        
	        sBuffer.append("publicKey: "+ Base64.encode_str(publicKey)+"\n");
	        
	        //构造SubjectPublicKeyInfo项：
	        AlgorithmIdentifier keyAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,new DERObjectIdentifier("1.2.156.10197.1.301"));
	        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(keyAlg, bPubKey);
	        
	        //以上获得了CertificationRequestInfo对象的三个参数
	        X509Name subject = new X509Name(dn);
	        CertificationRequestInfo certReqInfo = new CertificationRequestInfo(subject, spki, null);
	        byte[] bReqInfo = writeDERObj2Bytes(certReqInfo.getDERObject());
	        
	        sBuffer.append("bReqInfo: "+ Base64.encode_str(bReqInfo)+"\n");

	        //对DER编码数据进行摘要签名
	        byte[] derSign = this.sm3WithSM2SignUtil(bReqInfo, publicKey, privateKey,sBuffer);
	        // Signing goes through the tracing overload so the digest, r, s and DER steps are also
	        // recorded in sBuffer.
	        sBuffer.append("derSign: "+ Base64.encode_str(derSign)+"\n");

	        //构造CertificationRequest对象：
	        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.501"));
	        CertificationRequest certReq = new CertificationRequest(certReqInfo, signAlg, new DERBitString(derSign));
	        
	        // certReq is appended through its toString output, not as encoded bytes.
	        sBuffer.append("certReq: "+ certReq +"\n");
	        
	        byte[] bP10 = writeDERObj2Bytes(certReq.getDERObject());
	        sBuffer.append("bP10: "+ Base64.encode_str(bP10)+"\n");
	        
	        
	        String strBase64P10 = new String(Base64.encode(bP10));
	        // The trace is written only after every step succeeds, so an exception leaves the
	        // stream untouched; the stream is not closed here and stays with the caller.
	        fOutputStream.write(sBuffer.toString().getBytes());
	        
	        return strBase64P10;
		}
	
	/**
	 * Tracing version of sm3WithSM2SignUtil: same checks and exceptions, plus each intermediate
	 * value appended to sBuffer as it is produced.
	 */
	public byte[] sm3WithSM2SignUtil(byte[] src, byte[] publicKey, byte[] privateKey,StringBuffer sBuffer) throws SignatureException{

		byte[] id = "1234567812345678".getBytes();
        //1、先对src数据进行摘要
        int rv = 0;
        byte[] buffer =  device.sm3Hash(src, publicKey, id);
        // The raw device buffer is recorded before its status is checked, so a failing call still
        // leaves its output in the trace.
        sBuffer.append("in sign,buffer: "+ Base64.encode_str(buffer)+"\n");
        rv = MathUtil.byte2int(buffer, 0);
        
        byte[] hash = null;
        if(rv != 0){
        	throw new SignatureException("sm3 failed, rv[0x"+Integer.toHexString(rv)+"]");
        }
        
        //2、获取sm3杂凑值
        hash = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, hash, 0, hash.length);
        
        sBuffer.append("in sign,hash: "+ Base64.encode_str(hash)+"\n");
        
        //3、对hash进行签名
        int algId = Card.SM2_SM3;		//外部密钥
        buffer = device.sm2ExternalSign(algId, hash, privateKey);

        // Records the whole signing buffer, status prefix included, before the status test.
        sBuffer.append("in sign,sign: "+ Base64.encode_str(buffer)+"\n");
        rv = MathUtil.byte2int(buffer, 0);
        if(rv != 0){
        	throw new SignatureException("external sign failed, rv[0x"+Integer.toHexString(rv)+"]");
        }
        
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(buffer, 4, r, 0, 32);
        System.arraycopy(buffer, 36, s, 0, 32);

        sBuffer.append("in sign,r: "+ Base64.encode_str(r)+"\n");
        sBuffer.append("in sign,s: "+ Base64.encode_str(s)+"\n");

        DERInteger derR = new DERInteger(new BigInteger(1,r));
        DERInteger derS = new DERInteger(new BigInteger(1,s));
        
        sBuffer.append("in sign,derR: "+ derR+"\n");
        sBuffer.append("in sign,derS: "+ derS+"\n");
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(derR);
        v.add(derS);
        
        sBuffer.append("in sign,v: "+ v+"\n");

        DERSequence seq = new DERSequence(v);
        sBuffer.append("in sign,seq: "+ seq+"\n");
        
        try {
        	byte[] derSign = this.writeDERObj2Bytes(seq);
            sBuffer.append("in sign,derSign: "+ Base64.encode_str(derSign)+"\n");
            
        	
        	return derSign;
        } catch (IOException e) {
			throw new SignatureException(e.getMessage());
		}
	}
	
	//SM2生成密钥对
	public DeviceKeyPair genSm2Keypair(){
		// The returned pair holds a 64-byte X||Y public key and a 32-byte private key, the forms
		// the signing and PKCS#10 methods expect.
		DeviceKeyPair keyPair = new DeviceKeyPair();
		
        byte[] publicKey = new byte[64];
        byte[] privateKey = new byte[32];
		
		byte[] buffer = device.sm2GenKeyPair();
		// The status is read with ByteArrayUtil here rather than MathUtil as elsewhere, but it is
		// still the leading four bytes.
		int rv = ByteArrayUtil.getFirstIntFromByteArray(buffer, 0);
		if(rv != 0){
            System.err.println("sm2GenKeyPair failed, rv[0x"+Integer.toHexString(rv)+"]");
			return null;
		}else{
			// Buffer layout is status (0-3), public key (4-67), private key (68-99).
			System.arraycopy(buffer, 4, publicKey, 0, 64);
			System.arraycopy(buffer, 68, privateKey, 0, 32);
			
			keyPair.setPrivateKey(privateKey);
			keyPair.setPublicKey(publicKey);
			
			return keyPair;
		}
		
	}
	
    /**
     * 说明：将DER对象编码成字节数组
     * @param obj 要输出的对象
     * @return
     * @throws IOException 
     */
    public static byte[] writeDERObj2Bytes(DEREncodable obj) throws IOException{
        // DEROutputStream writes the object's DER encoding into the in-memory stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(bos);
        dos.writeObject(obj);
        
        byte[] bDerObj = bos.toByteArray();
        // The bytes are copied out before the close.
        bos.close();
        return bDerObj;
    }
    
    //产生随机数
    public byte[] genRandom(int n){
    	// The device is asked only when its runtime class is exactly Card, since the device is a
    	// Card and the test also requires it to be a supertype of Card; otherwise the JDK
    	// generator below is used.
    	if(device.getClass().isAssignableFrom(Card.class)){
    		byte[] buffer = device.generateRandom(n);
            int rv = MathUtil.byte2int(buffer, 0);
            byte[] random = null;
            if(rv != 0){
                LoggerUtil.errorlog("genRandom failed, rv[0x"+Integer.toHexString(rv)+"]", "\n");
                return null;
            }
            // On the device path the random length is whatever the device returned after the four
            // status bytes, not necessarily n.
            random = new byte[buffer.length - 4];
            System.arraycopy(buffer, 4, random, 0, random.length);
            
            return random;
    	}
		// Fallback path: a fresh SecureRandom fills exactly n bytes; n of zero gives an empty
		// array and a negative n makes the allocation throw.
		SecureRandom rand = new SecureRandom();
		
		byte[] newRan = new byte[n];
		rand.nextBytes(newRan);
		
		return newRan;
    }
    
    //生成RSA密钥对
    public byte[] genRSAKeyPair(int keyLen){
    	// Uses the Card singleton rather than the device field and returns its raw buffer, status
    	// prefix included.
    	return Card.getInstance().rsaGenKeyPair(keyLen);
    }
    
    
    /**
     * rsa解密
     * @param privateKey
     * @param cipher
     * @return
     */
    public byte[] rsaExternalDecrypt(PrivateKey privateKey,byte[] cipher){
        try {
        	// The transformation must match how the ciphertext was produced, here PKCS#1 v1.5
        	// padding.
        	Cipher cpher = Cipher.getInstance("RSA/ECB/PKCS1Padding");//格式必须对应
        	cpher.init(Cipher.DECRYPT_MODE, privateKey);
        	return cpher.doFinal(cipher);
        } catch (Exception e) {
            // Any failure, such as a bad key, wrong padding or data of the wrong size, is logged
            // and turned into null.
            LoggerUtil.errorlog("rsaExternalDecrypt exception", e.getMessage());
            return null;
        }
    }
	
	//外部签名
	public byte[] externalSign(RSAPrivateCrtKeyParameters privateCrtKey,byte[] hash, byte[] privateKey){
		// Produces an RSA signature over an already computed hash, choosing the path by the
		// device's runtime class; the first test that matches wins.
		byte[] signedData = null;
		byte[] buffer = null;

		if(device.getClass().isAssignableFrom(Card.class)){
			// Device path always uses Card.RSA_SHA1 with the encoded private key bytes.
			buffer = device.externalSign(Card.RSA_SHA1, hash, privateKey);
		}else if(device.getClass().isAssignableFrom(SM2Algorithm.class)){
			// Hash length picks the algorithm: 20 bytes uses RSA_SHA1, 32 bytes uses id 2 and 64
			// bytes uses id 3.
			if(hash != null && hash.length == 20){
				buffer = device.externalSign(Card.RSA_SHA1, hash, privateKey);
			}else if(hash != null && hash.length == 32){
				buffer = device.externalSign(2, hash, privateKey);
			}else if(hash != null && hash.length == 64){
				buffer = device.externalSign(3, hash, privateKey);
			}
		}else if(device.getClass().isAssignableFrom(SM2JavaAlgorithm.class)){
			// In this branch the digest class is also chosen by hash length, 20 to SHA-1, 32 to
			// SHA-256 and 64 to SHA-512, and privateCrtKey is used while the privateKey bytes are
			// ignored.
			BJCASigner bjcaSigner = null;
			if(hash != null && hash.length == 20){
				bjcaSigner = new BJCASigner(new SHA1Digest());
			}else if(hash != null && hash.length == 32){
				bjcaSigner = new BJCASigner(new SHA256Digest());
			}else if(hash != null && hash.length == 64){
				bjcaSigner = new BJCASigner(new SHA512Digest());
			}
			
			bjcaSigner.init(true, privateCrtKey);
			
			// The hash itself is fed as signer input, and the signature is returned directly
			// without any status prefix.
			bjcaSigner.update(hash, 0, hash.length);
	        try {
				signedData = bjcaSigner.generateSignature();
			} catch (Exception e) {
				LoggerUtil.errorlog("externalSign exception", e.getMessage());
				return null;
			}
	        return signedData;
		}
		
		// Shared status handling for the two device branches: zero status returns the payload
		// after the four status bytes, otherwise null.
		int rv = ByteArrayUtil.getFirstIntFromByteArray(buffer, 0);
		if(rv != 0){
			LoggerUtil.errorlog("external sign failed, rv[0x"+Integer.toHexString(rv)+"]", "\n");
			return null;
		}
		signedData = new byte[buffer.length - 4];
		System.arraycopy(buffer, 4, signedData, 0, buffer.length - 4);
		return signedData;
	}

	/**
	 * Demonstrates random generation, RSA key generation, externalSign and rsaExternalDecrypt
	 * against one RSA key loaded from a JKS keystore.
	 */
	public static void main(String[] arg) throws Exception{
		WrapCard wrapCard = new WrapCard();
		
		System.out.println("===================genRandom=======================");
		System.out.println(Base64.encode_str(wrapCard.genRandom(24)));
		
		System.out.println("===================genRSAKeyPair1024=======================");
		PrintUtil.printWithHex(wrapCard.genRSAKeyPair(1024));
		System.out.println("====================genRSAKeyPair2048======================");
		PrintUtil.printWithHex(wrapCard.genRSAKeyPair(2048));

		// The keystore is read from a fixed local path with a fixed password; both must match a
		// real file for the rest to run.
		FileInputStream oFis = new FileInputStream(
                "/tmp/a.jks");
		KeyStore keyStore = KeyStore.getInstance("JKS");
		String passwd = "KEYSTORE_PASSWORD";
		keyStore.load(oFis, passwd.toCharArray());
        oFis.close();
        Key oKey = keyStore.getKey("273912", passwd.toCharArray());
        PrivateKey privateKey = (PrivateKey)oKey;
        // The encoded private key bytes are what the device branches of externalSign consume.
        byte[] privateKeyByte = privateKey.getEncoded();
        
    	//生成私钥参数
    	KeyFactory keyFac = KeyFactory.getInstance("RSA");
    	// The CRT view supplies the modulus, exponents, primes and coefficient that
    	// RSAPrivateCrtKeyParameters needs.
    	RSAPrivateCrtKeySpec priSpec = keyFac.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
    	

    	// Rebuilding each value from its magnitude bytes with signum 1 yields the same
    	// non-negative integer, since these components are positive.
    	BigInteger modulus = new BigInteger(1,priSpec.getModulus().toByteArray());
    	BigInteger publicExponent = new BigInteger(1,priSpec.getPublicExponent().toByteArray());
    	BigInteger privateExponent = new BigInteger(1,priSpec.getPrivateExponent().toByteArray());
    	BigInteger prime1 = new BigInteger(1,priSpec.getPrimeP().toByteArray());
    	BigInteger prime2 = new BigInteger(1,priSpec.getPrimeQ().toByteArray());
    	BigInteger exponent1 = new BigInteger(1,priSpec.getPrimeExponentP().toByteArray());
    	BigInteger exponent2 = new BigInteger(1,priSpec.getPrimeExponentQ().toByteArray());
    	BigInteger coefficient = new BigInteger(1,priSpec.getCrtCoefficient().toByteArray());
    			
		// These parameters drive the signer branch of externalSign when the device matches
		// SM2JavaAlgorithm.
		RSAPrivateCrtKeyParameters priK = new RSAPrivateCrtKeyParameters(modulus, publicExponent, privateExponent
				, prime1, prime2, exponent1, exponent2, coefficient);
		
		System.out.println("====================externalSign======================");
		// Signs a Base64-decoded hash whose length decides the digest branch in externalSign, and
		// prints the signature as Base64.
		System.out.println(Base64.encode_str(wrapCard.externalSign(priK, Base64.decode("qZm+BboKgEd9JsGluKLZyJpJ4N7="), privateKeyByte)));
		
		System.out.println("====================rsaExternalDecrypt======================");

		String pubKeyEncString = "m9zNITzLHeHBrHHbrfRPiKLSIjQRwVCVchuEuJzE/I4OJPAehaH1rrESsdgBiSwcR9Zl/G7EX4cHjyS4/J7zBEI92LAn0hJsckKDPWOrzaY3Go37XlQB7IPEjN8MINu0Wbde9yzlJKqTbAZOrBE6i2wJgrbqbHlfjZK7xQCA/JM=";
		// Decrypts a fixed Base64 ciphertext with the keystore key; the plaintext is then printed
		// using the platform default charset.
		byte[] decData = wrapCard.rsaExternalDecrypt(privateKey, Base64.decode(pubKeyEncString));
		System.out.println(new String(decData));
	}
}
