/*
 * Builds and parses PKCS#7 signed-and-enveloped messages. Each encrypt call makes a fresh DESede
 * session key, wraps it with the recipient's RSA public key, and signs the plaintext with
 * SHA1withRSA, using either a PrivateKey or a P11Interface. It then encrypts the plaintext in CBC
 * mode under a random IV and DER-encodes everything under the signed-and-enveloped OID. Each
 * decrypt call has FastPkcs7 locate fields as offset/length Items inside the input bytes. It
 * matches the first recipient's serial number, unwraps the session key, decrypts with the cipher
 * named by the content algorithm OID, and verifies the signature with the first embedded
 * certificate. Every encrypt call overwrites signCert, certs, crls and digestalgos, and both
 * decrypt calls reuse fxPKCS7, so concurrent calls on one instance share that state.
 */
package org.fenvavia.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERConstructedSequence;
import org.fenvavia.asn1.DERConstructedSet;
import org.fenvavia.asn1.DERInputStream;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERObject;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DEROctetString_;
import org.fenvavia.asn1.DEROutputStream;
import org.fenvavia.asn1.DERSet;
import org.fenvavia.asn1.DERTaggedObject;
import org.fenvavia.asn1.pkcs.IssuerAndSerialNumber;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.jce.exception.AlgorithmNotFoundException;
import org.fenvavia.jce.exception.CertificateNotMatchException;
import org.fenvavia.jce.exception.DecryptDataException;
import org.fenvavia.jce.exception.DecryptKeyException;
import org.fenvavia.jce.exception.EncryptAlgException;
import org.fenvavia.jce.exception.EncryptDataException;
import org.fenvavia.jce.exception.EncryptKeyException;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.EncryptedContentInfo;
import org.fenvavia.jce.fastparser.FastPkcs7;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.RecipientInfo;
import org.fenvavia.jce.fastparser.SignedAndEnvelopedData;
import org.fenvavia.jce.fastparser.SignerInfo;
import org.fenvavia.jce.interfaces.P11Interface;

/**
 * 生成或解析 pkcs7_EnvlopedData_SignedData 类型数据
 * 
 */
public class PKCS7SignedAndEnvelopedData implements PKCSObjectIdentifiers {

	// RSAES-PKCS v1.5
	private final String OID_RSA_ECB_PKCS1PADDING = "1.2.840.113549.1.1.1";

	// pkcs7-SignedAndEnvelope 的OID OID_PKCS7_SIGNED_AND_ENVELOPE_DATA
	private final String ID_PKCS7_SIGNED_AND_ENVELOPE_DATA = "1.2.840.113549.1.7.4";

	// OID_ENCRYPTCONTENT
	private static final String OID_ENCRYPTCONTENT = "1.2.840.113549.1.7.1";

	// ID_SHA1
	private static final String ID_SHA1 = "1.3.14.3.2.26";

	// IV length
	private static final int IV_LENGTH = 8;

	// 签名证书
	private X509Certificate signCert;

	// 证书链
	private Collection certs;

	/**
	 * Holds the CRLs handed to the most recent encrypt call; it is reset to an empty list on each
	 * call.
	 */
	private Collection crls;

	// 摘要算法 id OID's string.
	private Set digestalgos;

	/**
	 * Parser shared by both decrypt overloads. pkcs7Data must run first on the input, and
	 * getSignedAndEnvelopedData then reads what it parsed.
	 */
	private FastPkcs7 fxPKCS7 = null;

	/**
	 * 构造 PKCS7SignedAndEnvelopedData ，封装了 方法 encrypt 和 decrypt
	 */
	public PKCS7SignedAndEnvelopedData() {

		// The parser is made once here and reused by every decrypt call on this instance.
		this.fxPKCS7 = new FastPkcs7();

	}

	/**
	 * 函数功能：用接收方公钥加密数据并用私钥签名
	 * 
	 * @param privKey
	 *            私钥
	 * @param signCerts
	 *            签名证书链
	 * @param crlList
	 *            证书撤销列表
	 * @param inData
	 *            输入数据
	 * @param reciveCert
	 *            接收方证书
	 * @param pubk
	 *            公钥
	 * @return 数字信封
	 * @throws Exception
	 *             异常
	 */
	public byte[] encrypt(PrivateKey privKey, Certificate[] signCerts,
			CRL[] crlList, byte[] inData, Certificate reciveCert, PublicKey pubk)
			throws Exception {
		// The catch at the end turns every failure into a RuntimeException carrying only the
		// exception's text. This includes EncryptAlgException, EncryptKeyException and
		// EncryptDataException, so callers of this overload never see those typed exceptions.
		try {
			// 构建 pkcs7-SignedAndEnvelopedData
			// 构建 version (CMS Version)
			DERObject version = new DERInteger(1);

			// 构建 RecipientInfos
			// 构建 DERConstuctedSequence
			// 构建 RecipientServerNumber
			DERObject recpientver = new DERInteger(0);
			// 接收者(服务器)证书序列号
			IssuerAndSerialNumber isAndSN = new IssuerAndSerialNumber(
					new X509Name(((X509Certificate) reciveCert).getIssuerDN()
							.toString()), new DERInteger(
							((X509Certificate) reciveCert).getSerialNumber()));

			// construct digestEncryptionAlgorithm, RSA
			// key算法
			AlgorithmIdentifier derAlgEncKey = new AlgorithmIdentifier(
			// RSA/*/PKCS1Padding
					new DERObjectIdentifier(OID_RSA_ECB_PKCS1PADDING), null);

			// DES加密
			// 构建 DES密钥
			// 生成密钥 密钥算法	"DESede"
			KeyGenerator kg = null;
			try {
				// A new DESede key comes from the provider's default key generator on each call.
				// If the provider lacks DESede, the failure surfaces as EncryptAlgException before
				// being wrapped by the outer catch.
				kg = KeyGenerator.getInstance("DESede");
			} catch (NoSuchAlgorithmException ex) {
				throw new EncryptAlgException("AlgException");
			}

			// The raw key bytes are what gets RSA-wrapped. Decrypt rebuilds the key from exactly
			// these bytes with SecretKeySpec.
			SecretKey key = kg.generateKey();
			byte[] keyData = key.getEncoded();
			// 密钥加密 密钥算法	"RSA/ECB/PKCS1Padding"
			Cipher c = null;
			byte[] encKey = null;
			try {
				// The key is wrapped with pubk, not with reciveCert's key. The caller must pass
				// the public key belonging to reciveCert, or the recipient's RSA decryption of the
				// key will fail even though the serial-number check in decrypt passes.
				c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.ENCRYPT_MODE, pubk);
				encKey = c.doFinal(keyData);
			} catch (Exception ex) {
				// The underlying cause is dropped here; only the fixed message reaches the outer
				// catch.
				throw new EncryptKeyException("enc key exception");
			}

			DEROctetString derEncKey = new DEROctetString(encKey);

			// 构建 DERConstructedSequence
			DERConstructedSequence recipientInfo = new DERConstructedSequence();
			// RecipientInfo fields are appended in order: version, issuer-and-serial,
			// key-encryption algorithm, wrapped key.
			recipientInfo.addObject(recpientver);
			recipientInfo.addObject(isAndSN);
			recipientInfo.addObject(derAlgEncKey);
			// encrypted Key content
			recipientInfo.addObject(derEncKey);

			// 创建 RecipientInfo 单元
			DERSet recipientInfos = new DERSet(recipientInfo);

			// 构建 EncryptedData
			// Sign
			Signature oSign = Signature.getInstance("SHA1withRSA");
			// SHA1withRSA hashes inData itself, so the signature covers the plaintext. Decrypt
			// therefore verifies it against the decrypted output, not the ciphertext.
			oSign.initSign(privKey);
			oSign.update(inData);
			byte[] signedBuf = oSign.sign();

			// AlgId_bjca DES
			// 封装DESede/CBC/PKCS5Padding 算法的AlgorithmIdentifier（铂金SDK算法）
			AlgorithmIdentifier derAlg_bjca = getAlgorithmIdentifier_bjca(12);
			DERObject derParam = (DERObject) derAlg_bjca.getParameters();
			IvParameterSpec param = null;
			// The parameters are a sequence whose first element is the IV octet string. The same
			// IV is written into the message and used for encryption here, which is how the
			// receiver gets it.
			if (derParam != null) {
				DERConstructedSequence ds = (DERConstructedSequence) derParam;
				param = new IvParameterSpec(
						((DEROctetString) ds.getObjectAt(0)).getOctets());
			}

			// 用封装好的Iv对数据加密！！！！
			// use DESede/CBC/PKCS5Padding to EncryptedContentInfo algorithm
			byte[] encSignedBuf = null;
			try {
				c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, key, param);
				encSignedBuf = c.doFinal(signedBuf);
			} catch (Exception ex) {
				throw new EncryptDataException("encrypt data error");
			}

			// construct SignerInfo
			// build signerinfos
			// 构建 SignerInfos
			// 创建 SignerInfos 单元
			DERConstructedSet signerinfos = new DERConstructedSet();

			// 构建 DERConstructedSequence
			DERConstructedSequence signerinfo = new DERConstructedSequence();
			// 构建 version
			signerinfo.addObject(new DERInteger(1));

			// signCerts[0] must be the signer's certificate. An empty array throws an index
			// exception, which the outer catch wraps.
			signCert = (X509Certificate) signCerts[0];

			// The issuer is taken from the certificate's own DER encoding and parsed back as a
			// sequence, so the SignerInfo issuer keeps the certificate's exact encoding rather
			// than a string round trip.
			byte[] bsIssuer = signCert.getIssuerX500Principal().getEncoded();
			ASN1InputStream ans = new ASN1InputStream(bsIssuer);
			ASN1Sequence issuer = (ASN1Sequence) ans.readObject();

			// 构建 SignerSerialNumber
			signCert = (X509Certificate) signCerts[0];
			IssuerAndSerialNumber isAnds = new IssuerAndSerialNumber(
					new X509Name(issuer),
					new DERInteger(signCert.getSerialNumber()));

			// SignerInfo fields go in order: version 1, issuer-and-serial, SHA1 digest algorithm,
			// RSA encryption algorithm, signature bytes.
			signerinfo.addObject(isAnds);
			// 构建 摘要算法
			signerinfo.addObject(new AlgorithmIdentifier(
					new DERObjectIdentifier(ID_SHA1),
					// "1.3.14.3.2.26"
							null));
			// 构建 签名算法
			signerinfo.addObject(new AlgorithmIdentifier(
					new DERObjectIdentifier(OID_RSA_ECB_PKCS1PADDING),
							null));
			// The encrypted-digest field carries the SHA1withRSA signature of the plaintext
			// exactly as Signature.sign returned it.
			signerinfo.addObject(new DEROctetString(signedBuf));

			// 创建 SignerInfos 单元
			signerinfos.addObject(signerinfo);

			// -----------------------------------------------------

			byte[] encInDataBuf = null;
			try {
				// The content is encrypted with the same session key and IV that the
				// AlgorithmIdentifier advertises. Reusing param is what lets decrypt recover the
				// data from the encoded IV.
				c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, key, param);
				encInDataBuf = c.doFinal(inData);
			} catch (Exception ex) {
				throw new EncryptDataException("encrypt data error");
			}

			// 构建 encryptedContentInfo
			DERConstructedSequence encryptedContentInfo = new DERConstructedSequence();
			DERObjectIdentifier contentType = new DERObjectIdentifier(
					OID_ENCRYPTCONTENT);
			// content
			DEROctetString_ encContent = new DEROctetString_(encInDataBuf);
			// EncryptedContentInfo holds content type, algorithm identifier with IV, then
			// ciphertext; decrypt reads these three parts back through the parser.
			encryptedContentInfo.addObject(contentType);
			encryptedContentInfo.addObject(derAlg_bjca);
			encryptedContentInfo.addObject(encContent);
			// -------------------------------------------------------

			DERConstructedSequence body = new DERConstructedSequence();

			// initdigest algorithm
			digestalgos = new HashSet();
			// SHA1 is the one digest algorithm listed, so the loop below emits a single
			// AlgorithmIdentifier.
			digestalgos.add(ID_SHA1);// "1.3.14.3.2.26"

			// 创建 DigestAlgorithmos 单元
			DERConstructedSet algos = new DERConstructedSet();
			for (Iterator digestIterator = digestalgos.iterator(); digestIterator
					.hasNext();) {
				AlgorithmIdentifier digestAlgo = new AlgorithmIdentifier(
						new DERObjectIdentifier((String) digestIterator.next()),
						null);
				algos.addObject(digestAlgo);
			}

			// Body order is version, recipientInfos, digestAlgorithms and encryptedContentInfo,
			// then the [0] certificate set and signerInfos appended below.
			body.addObject(version);
			body.addObject(recipientInfos);
			body.addObject(algos);
			body.addObject(encryptedContentInfo);

			// initial certificate

			certs = new ArrayList();
			// certs is rebuilt from signCerts in array order, so the signer stays first. Decrypt
			// relies on this when it takes the first embedded certificate as the signer.
			crls = new ArrayList();
			// 为SignerInfo 提供签名证书信息 put the signer ceritifcate first
			signCert = (X509Certificate) signCerts[0];

			// 提供证书链信息
			for (int certIndex = 0; certIndex < signCerts.length; certIndex++)
				certs.add(signCerts[certIndex]);

			// 创建 DERcertificates 单元
			DERConstructedSet dercertificates = new DERConstructedSet();

			for (Iterator certIterator = certs.iterator(); certIterator
					.hasNext();) {

				// Each certificate's DER bytes are read back into an ASN.1 object so the set holds
				// structured entries instead of raw bytes.
				DERInputStream tempstream = new DERInputStream(
						new ByteArrayInputStream(
								((X509Certificate) certIterator.next())
										.getEncoded()));

				dercertificates.addObject(tempstream.readObject());
			}

			// 创建 SignedData 的 certificate 单元
			body.addObject(new DERTaggedObject(false, 0, dercertificates));

			// initial CRL
			if (crlList != null) {
				// CRLs are only gathered into the crls field; a null crlList leaves it empty.
				for (int crlIndex = 0; crlIndex < crlList.length; crlIndex++)
					crls.add(crlList[crlIndex]);
			}

			// signerInfos is added last, after the certificates.
			body.addObject(signerinfos);

			// 构建 p7SignedAndEnvelopData Top Sequence 单元
			DERConstructedSequence whole = new DERConstructedSequence();
			// The outer sequence is the content-type OID followed by the body under tag 0.
			whole.addObject(new DERObjectIdentifier(
					ID_PKCS7_SIGNED_AND_ENVELOPE_DATA)// "1.2.840.113549.1.7.4"
			);
			whole.addObject(new DERTaggedObject(0, body));

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			DEROutputStream dout = new DEROutputStream(bOut);
			// Writing and closing the DER stream completes the encoding before the buffer is
			// copied out.
			dout.writeObject(whole);
			dout.close();

			return bOut.toByteArray();

		} catch (Exception e) {
			// The stack trace is printed before rethrowing, and the original exception object is
			// not chained.
			e.printStackTrace();
			throw new RuntimeException(e.toString());

		}
	}

	/**
	 * 函数功能：用接收方公钥加密数据并用私钥签名，经带安全模块的接口
	 * 
	 * @param p11Impl
	 *            P11Interface 实现接口
	 * @param m_keyType
	 *            密钥类型
	 * @param m_container
	 *            容器名
	 * @param signCerts
	 *            签名证书链
	 * @param crlList
	 *            证书撤销列表
	 * @param inData
	 *            输入数据
	 * @param reciveCert
	 *            接收方证书
	 * @param pubk
	 *            公钥
	 * @return 数字信封
	 * @throws Exception
	 *             异常
	 */
	public byte[] encrypt(P11Interface p11Impl, String m_keyType,
			String m_container, Certificate[] signCerts, CRL[] crlList,
			byte[] inData, Certificate reciveCert, PublicKey pubk)
			throws Exception {

		// 构建 pkcs7-SignedAndEnvelopedData
		// 构建 version (CMS Version)
		DERObject version = new DERInteger(1);

		// 构建 RecipientInfos
		// 构建 DERConstuctedSequence
		// 构建 RecipientServerNumber
		DERObject recpientver = new DERInteger(0);
		// 接收者(服务器)证书序列号
		IssuerAndSerialNumber isAndSN = new IssuerAndSerialNumber(new X509Name(
				((X509Certificate) reciveCert).getIssuerDN().toString()),
				new DERInteger(((X509Certificate) reciveCert).getSerialNumber()));

		// construct digestEncryptionAlgorithm, RSA
		// key算法
		AlgorithmIdentifier derAlgEncKey = new AlgorithmIdentifier(
		// RSA/*/PKCS1Padding
				new DERObjectIdentifier(OID_RSA_ECB_PKCS1PADDING), null);

		// DES加密
		// 构建 DES密钥
		// 生成密钥
		// 密钥算法	"DESede"
		KeyGenerator kg = null;
		try {
			// Unlike the PrivateKey overload, this one has no outer catch. EncryptAlgException,
			// EncryptKeyException, EncryptDataException and NumberFormatException from parsing
			// m_keyType reach the caller directly.
			kg = KeyGenerator.getInstance("DESede");
		} catch (NoSuchAlgorithmException ex) {
			throw new EncryptAlgException("AlgException");
		}

		SecretKey key = kg.generateKey();
		byte[] keyData = key.getEncoded();
		// 密钥加密
		// 密钥算法	"RSA/ECB/PKCS1Padding"
		Cipher c = null;
		byte[] encKey = null;
		try {
			// The wrap uses pubk, so it must be the public key of reciveCert for the
			// security-module or PrivateKey decrypt to recover the session key.
			c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, pubk);
			encKey = c.doFinal(keyData);
		} catch (Exception ex) {
			throw new EncryptKeyException("enc key exception");
		}

		DEROctetString derEncKey = new DEROctetString(encKey);

		// 构建 DERConstructedSequence
		DERConstructedSequence recipientInfo = new DERConstructedSequence();
		recipientInfo.addObject(recpientver);
		recipientInfo.addObject(isAndSN);
		recipientInfo.addObject(derAlgEncKey);
		// encrypted Key content
		recipientInfo.addObject(derEncKey);

		// 创建 RecipientInfo 单元
		DERSet recipientInfos = new DERSet(recipientInfo);

		// 构建 EncryptedData
		// Sign
		byte[] signedBuf = p11Impl.signByRsaSha1(inData,
				m_container, Integer.parseInt(m_keyType));

		// AlgId_bjca DES
		// 封装DESede/CBC/PKCS5Padding 算法的AlgorithmIdentifier（铂金SDK算法）
		AlgorithmIdentifier derAlg_bjca = getAlgorithmIdentifier_bjca(12);
		// signedBuf above came from the module's signByRsaSha1 over inData, using m_container and
		// m_keyType parsed as an int. From here the IV handling matches the PrivateKey overload.
		DERObject derParam = (DERObject) derAlg_bjca.getParameters();
		IvParameterSpec param = null;
		if (derParam != null) {
			DERConstructedSequence ds = (DERConstructedSequence) derParam;
			param = new IvParameterSpec(
					((DEROctetString) ds.getObjectAt(0)).getOctets());
		}

		// 用封装好的Iv对数据加密！！！！
		// use DESede/CBC/PKCS5Padding to EncryptedContentInfo algorithm
		byte[] encSignedBuf = null;
		try {
			c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, param);
			encSignedBuf = c.doFinal(signedBuf);
		} catch (Exception ex) {
			throw new EncryptDataException("encrypt data error");
		}

		// construct SignerInfo
		// build signerinfos
		// 构建 SignerInfos
		// 创建 SignerInfos 单元
		DERConstructedSet signerinfos = new DERConstructedSet();

		// 构建 DERConstructedSequence
		DERConstructedSequence signerinfo = new DERConstructedSequence();
		// 构建 version
		signerinfo.addObject(new DERInteger(1));

		// signCerts[0] is assumed to be the certificate whose key signed in the module; nothing
		// here checks that the two match.
		signCert = (X509Certificate) signCerts[0];

		byte[] bsIssuer = signCert.getIssuerX500Principal().getEncoded();
		ASN1InputStream ans = new ASN1InputStream(bsIssuer);
		ASN1Sequence issuer = (ASN1Sequence) ans.readObject();

		// 构建 SignerSerialNumber
		signCert = (X509Certificate) signCerts[0];
		IssuerAndSerialNumber isAnds = new IssuerAndSerialNumber(new X509Name(
				issuer), new DERInteger(signCert.getSerialNumber()));

		signerinfo.addObject(isAnds);
		// 构建 摘要算法
		signerinfo.addObject(new AlgorithmIdentifier(new DERObjectIdentifier(
				ID_SHA1), // "1.3.14.3.2.26"
				null));
		// 构建 签名算法
		signerinfo
				.addObject(new AlgorithmIdentifier(new DERObjectIdentifier(
						OID_RSA_ECB_PKCS1PADDING),
						null));
		// The signature from the module is stored unchanged as the encrypted digest.
		signerinfo.addObject(new DEROctetString(signedBuf));

		// 创建 SignerInfos 单元
		signerinfos.addObject(signerinfo);

		// -----------------------------------------------------

		byte[] encInDataBuf = null;
		try {
			c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// The content is encrypted with the same session key and advertised IV as in the other
			// overload.
			c.init(Cipher.ENCRYPT_MODE, key, param);
			encInDataBuf = c.doFinal(inData);
		} catch (Exception ex) {
			throw new EncryptDataException("encrypt data error");
		}

		// 构建 encryptedContentInfo
		DERConstructedSequence encryptedContentInfo = new DERConstructedSequence();
		DERObjectIdentifier contentType = new DERObjectIdentifier(
				OID_ENCRYPTCONTENT);
		// content
		DEROctetString_ encContent = new DEROctetString_(encInDataBuf);
		encryptedContentInfo.addObject(contentType);
		encryptedContentInfo.addObject(derAlg_bjca);
		encryptedContentInfo.addObject(encContent);
		// -------------------------------------------------------

		DERConstructedSequence body = new DERConstructedSequence();

		// initdigest algorithm
		digestalgos = new HashSet();
		digestalgos.add(ID_SHA1);// "1.3.14.3.2.26"

		// 创建 DigestAlgorithmos 单元
		DERConstructedSet algos = new DERConstructedSet();
		for (Iterator digestIterator = digestalgos.iterator(); digestIterator
				.hasNext();) {
			AlgorithmIdentifier digestAlgo = new AlgorithmIdentifier(
					new DERObjectIdentifier((String) digestIterator.next()),
					null);
			algos.addObject(digestAlgo);
		}

		// Body field order is the same as in the PrivateKey overload, so both decrypt methods can
		// read output from either encrypt method.
		body.addObject(version);
		body.addObject(recipientInfos);
		body.addObject(algos);
		body.addObject(encryptedContentInfo);

		// initial certificate

		certs = new ArrayList();
		crls = new ArrayList();
		// 为SignerInfo 提供签名证书信息
		// put the signer ceritifcate first
		signCert = (X509Certificate) signCerts[0];

		// 提供证书链信息
		for (int certIndex = 0; certIndex < signCerts.length; certIndex++)
			certs.add(signCerts[certIndex]);

		// 创建 DERcertificates 单元
		DERConstructedSet dercertificates = new DERConstructedSet();

		// Certificates are encoded in signCerts order, so the signer is first in the set.
		for (Iterator certIterator = certs.iterator(); certIterator.hasNext();) {

			DERInputStream tempstream = new DERInputStream(
					new ByteArrayInputStream(((X509Certificate) certIterator
							.next()).getEncoded()));

			dercertificates.addObject(tempstream.readObject());
		}

		// 创建SignedData 的 certificate 单元
		body.addObject(new DERTaggedObject(false, 0, dercertificates));

		// initial CRL
		if (crlList != null) {
			// Here too the CRLs go only into the crls field.
			for (int crlIndex = 0; crlIndex < crlList.length; crlIndex++) {
				crls.add(crlList[crlIndex]);
			}
		}

		body.addObject(signerinfos);

		// 构建 p7SignedAndEnvelopData Top Sequence 单元
		DERConstructedSequence whole = new DERConstructedSequence();
		whole.addObject(new DERObjectIdentifier(ID_PKCS7_SIGNED_AND_ENVELOPE_DATA)// "1.2.840.113549.1.7.4"
		);
		// The content-type OID and the tag-0 body make up the outer sequence.
		whole.addObject(new DERTaggedObject(0, body));

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		DEROutputStream dout = new DEROutputStream(bOut);
		dout.writeObject(whole);
		dout.close();

		return bOut.toByteArray();

	}

	/**
	 * decrypt use receiver's certificate and private key, then verify the
	 * signature with the first certificate carried in the data.
	 * 
	 * Note: Ensure that use correct certificate to encrypt,otherwise, there
	 * will be some unknown error.
	 * 
	 * @param inData
	 *            Data encrypted by receiver's certificate
	 * @param cert
	 *            receiver's certificate
	 * @param prik
	 *            receiver's private key
	 * @return decrypt data
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] inData, Certificate cert, PrivateKey prik)
			throws Exception {

		// If pkcs7Data returns false, the input is rejected before any field is read.
		if (!fxPKCS7.pkcs7Data(inData))
			throw new SecurityException("can't decode PKCS7EnvlopedData object");

		// 解码顶层数据结构

		SignedAndEnvelopedData sed = fxPKCS7.getSignedAndEnvelopedData();

		// 解析信封中的 RecipientInfo

		// 获取 RecipientInfo 单元

		Vector receivers = sed.getRecipientInfo();
		// Only the first RecipientInfo is examined; other recipients are not searched.
		RecipientInfo receiver = (RecipientInfo) receivers.get(0);

		// check receiver if match
		Item receiverItem = receiver.getIssuerAndSerialNumber();
		org.fenvavia.jce.fastparser.IssuerAndSerialNumber iasn = new org.fenvavia.jce.fastparser.IssuerAndSerialNumber(
				inData, receiverItem);
		receiverItem = iasn.getIssuer();
		// The issuer bytes are decoded into a DN string. A decoding failure is printed and leaves
		// issuer empty instead of stopping the decrypt.
		byte[] receiverIssuer = DerUtil.getItemDataAndTag(inData, receiverItem);
		ASN1InputStream in = new ASN1InputStream(receiverIssuer);
		String issuer = "";
		try {
			DERObject obj = in.readObject();
			ASN1Sequence seq = ASN1Sequence.getInstance(obj);
			X509Name name = new X509Name(seq);
			issuer = name.toString();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both serials are rendered as lowercase hex from BigInteger, so they compare equal when
		// the numbers are equal. For example, 255 becomes "ff" on both sides.
		String sn = iasn.getSerialNumber().getSerialNumber().toString(16);

		// compare certificate with recipient's
		String certIssuerName = ((X509Certificate) cert).getIssuerDN()
				.toString();
		String certSN = ((X509Certificate) cert).getSerialNumber()
				.toString(16);
		// The match here compares serial numbers only; a mismatch stops before any key is
		// unwrapped.
		if (!certSN.equals(sn)) {
			throw new CertificateNotMatchException(
					"Certification is not match");
		}

		byte[] encKey = receiver.getEncKey();

		// 解码 密钥
		byte[] key = null;
		try {
			// The receiver's private key must pair with the public key used in encrypt; any RSA
			// failure is rethrown as DecryptKeyException with its message.
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, prik);
			key = c.doFinal(encKey);
		} catch (Exception ex) {
			throw new DecryptKeyException(ex.getMessage());
		}
		// 解析信封中的 EncryptedContentInfo
		// 获取 EncryptedContentInfo 单元
		EncryptedContentInfo encConInfo = sed.getEncryptedContentInfo();

		// 解析信封中的 AlgID
		// 获取 AlgID
		Item algorithmItem = encConInfo.getContentEncryptionAlgorithm();
		// The parser's offset and length for the algorithm identifier are copied out so
		// ASN1InputStream can decode it as an AlgorithmIdentifier.
		byte[] algorithmByte = new byte[algorithmItem.length];
		System.arraycopy(inData, algorithmItem.offset, algorithmByte, 0,
				algorithmByte.length);
		in = new ASN1InputStream(algorithmByte);
		
		String algName = "";
		try {
			AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(in
					.readObject());
			String algoid = alg.getObjectId().getId();
			// The OID becomes a full transformation such as DESede/CBC/PKCS5Padding. An unknown
			// OID raises AlgorithmNotFoundException, which is rethrown with its message.
			algName = getAlgorithmNameByOid(algoid);

		} catch (Exception e) {
			
			throw new AlgorithmNotFoundException(e.getMessage());
		}

		// 获取IV
		Item ivItem = encConInfo.getIvParameter();
		// bs is read as an outer tag and length, then an inner tag at bs[2] and length at bs[3].
		// For the encrypt output 30 0A 04 08 followed by eight IV bytes, bs[3] is 8 and bytes 4 to
		// 11 become the IV. An inner NULL (05 00) or empty bs leaves param null. The length is
		// read from one signed byte, so this holds for short-form lengths below 128.
		byte[] bs = DerUtil.getItemDataAndTag(inData, ivItem);
		IvParameterSpec param = null;
		if (bs.length != 0)
		{
			if (bs[2] == 0x05 && bs[3] == 0x00)
			{
				// do not have IV
			}
			else
			{
				// have IV
				byte[] tmp = new byte[bs[3]];
				System.arraycopy(bs, 4, tmp, 0, tmp.length);
				param = new IvParameterSpec(tmp);
			}
		}

		// 解析信封中的 EncryptedDataInfo 的 encrypt data
		Item encConInfoItem = encConInfo.getEncryptedContent();
		// The ciphertext bytes are copied from inData at the offset and length the parser located.
		byte[] encdata = new byte[encConInfoItem.length];
		System.arraycopy(inData, encConInfoItem.offset, encdata, 0,
				encdata.length);

		// 解密业务数据
		byte[] out = null;
		try {
			// The cipher is built from the full transformation, and the key spec uses the part
			// before the first slash. For example, DESede/CBC/PKCS5Padding yields a DESede key
			// from the unwrapped bytes. Failures are printed and rethrown as DecryptDataException.
			Cipher cd = Cipher.getInstance(algName);
			SecretKey sk = new SecretKeySpec(key,
					getAlgorithmFromAllName(algName));
			cd.init(Cipher.DECRYPT_MODE, sk, param);
			out = cd.doFinal(encdata);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DecryptDataException(ex.getMessage());
		}
		
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(out);
		md.digest();
		Item certItem = sed.getCertificates();
		// 提取证书列表
		List certs = new ArrayList();
		// The [0] certificate set is split into one Item per certificate, each an offset/length
		// into inData.
		DerUtil.parseSequence(inData, certItem, certs);

		int pos = 0;
		// The first certificate is taken as the signer, matching encrypt, which writes
		// signCerts[0] first. An empty set throws an index exception here.
		Item signerCertItem = (Item) certs.get(pos);
		byte[] certByte = new byte[signerCertItem.length];
		System.arraycopy(inData, signerCertItem.offset, certByte, 0,
				signerCertItem.length);
		// 提取签名证书列表
		
		CertificateFactory oCf = CertificateFactory.getInstance("X.509");
		InputStream ois = new ByteArrayInputStream(certByte);

		// The certificate is decoded from its copied DER bytes with the X.509 CertificateFactory.
		X509Certificate oCert = (X509Certificate) oCf.generateCertificate(ois);

		String issName = oCert.getIssuerDN().getName();
		// serialNum, in lowercase hex, is compared against the SignerInfo serial below.
		String serialNum = oCert.getSerialNumber().toString(16);

		// 取得CRL
		
		sed.getCrls();
		// 取得SignerInfos

		Item signerInfoItem = sed.getSignerInfos();

		// SignerInfo is parsed from the signerInfos Item's offset and length within inData.
		SignerInfo si = new SignerInfo(inData, signerInfoItem.offset,
				signerInfoItem.length);

		// 获取SignerInfo

		Item issAndSNItem = si.getIssuerAndSerialNumber();
		org.fenvavia.jce.fastparser.IssuerAndSerialNumber issAndSn = new org.fenvavia.jce.fastparser.IssuerAndSerialNumber(
				inData, issAndSNItem);

		Item issuerItem = issAndSn.getIssuer();
		// The signer issuer is decoded the same way as the recipient issuer. A failure is printed
		// and leaves the string empty.
		byte[] issuerByte = DerUtil.getItemDataAndTag(inData, issuerItem);

		ASN1InputStream asn1Input = new ASN1InputStream(issuerByte);
		String signerIssuer = "";
		try {
			DERObject signerObj = asn1Input.readObject();
			ASN1Sequence signerSeq = ASN1Sequence.getInstance(signerObj);
			X509Name signerIssuerName = new X509Name(signerSeq);
			signerIssuer = signerIssuerName.toString();
			asn1Input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String signerSN = issAndSn.getSerialNumber().getSerialNumber().toString(
				16);

		// 比较签名证书是否一致
		if (!signerSN.equals(serialNum)) {
			out = null;
			throw new CertificateNotMatchException(
					"signer's Certificate is not match");
		}

		Item digestAlgorithmItem = si.getDigestAlgorithm();
		// Both algorithm OIDs are read as dotted strings straight from inData at the parser's
		// offsets.
		String digestAlgorithm = DerUtil.toDERObjectIdentifier(inData,
				digestAlgorithmItem.offset, digestAlgorithmItem.length);

		Item digestEncryAlgorithmItem = si.getDigestEncryptionAlgorithm();
		String digestEncryptionAlgorithm = DerUtil.toDERObjectIdentifier(
				inData, digestEncryAlgorithmItem.offset,
				digestEncryAlgorithmItem.length);

		Item digestItem = si.getEncryptedDigest();
		// These are the signature bytes that encrypt stored in the encrypted-digest field.
		byte[] signedDigest = new byte[digestItem.length];
		System.arraycopy(inData, digestItem.offset, signedDigest, 0,
				digestItem.length);

		// 验证签名
		if (!"SHA1".equals(getAlgorithmNameByOid(digestAlgorithm))
				|| !"RSA".equals(getAlgorithmNameByOid(digestEncryptionAlgorithm))) {
			throw new AlgorithmNotFoundException("unsupported signature algorithm oid: "
					+ digestAlgorithm + " " + digestEncryptionAlgorithm);
		}

		// The signature is checked with the embedded certificate's public key over the decrypted
		// plaintext, the same bytes encrypt signed.
		Signature oSign = Signature.getInstance("SHA1withRSA");
		oSign.initVerify(oCert);
		oSign.update(out);

		boolean isSigner = oSign.verify(signedDigest);
		if (!isSigner) {
			// A failed verification throws a plain Exception, and no plaintext is returned.
			throw new Exception("signer's Certificate is not right !");
		}
		return out;

	}

	/**
	 * decrypt use receiver's certificate and the private key held by the
	 * security module, then verify the signature with the first certificate
	 * carried in the data.
	 * 
	 * Note: Ensure that use correct certificate to encrypt,otherwise, there
	 * will be some unknown error.
	 * 
	 * @param inData
	 *            Data encrypted by receiver's certificate
	 * @param cert
	 *            receiver's certificate
	 * @param p11Impl
	 *            P11Interface implementation
	 * @param m_keyType
	 *            key type
	 * @param m_container
	 *            container name
	 * @return decrypt data
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] inData, Certificate cert, P11Interface p11Impl,String m_keyType,String m_container)
			throws Exception {

		// This overload follows the PrivateKey version, except that the session key is unwrapped
		// by the security module.
		if (!fxPKCS7.pkcs7Data(inData))
			throw new SecurityException("can't decode PKCS7EnvlopedData object");

		// 解码顶层数据结构

		SignedAndEnvelopedData sed = fxPKCS7.getSignedAndEnvelopedData();

		// 解析信封中的 RecipientInfo

		// 获取 RecipientInfo 单元

		Vector receivers = sed.getRecipientInfo();
		// Here too only the first RecipientInfo is used.
		RecipientInfo receiver = (RecipientInfo) receivers.get(0);

		// check receiver if match
		Item receiverItem = receiver.getIssuerAndSerialNumber();
		org.fenvavia.jce.fastparser.IssuerAndSerialNumber iasn = new org.fenvavia.jce.fastparser.IssuerAndSerialNumber(
				inData, receiverItem);
		receiverItem = iasn.getIssuer();
		byte[] receiverIssuer = DerUtil.getItemDataAndTag(inData, receiverItem);
		
		ASN1InputStream in = new ASN1InputStream(receiverIssuer);
		String issuer = "";
		try {
			DERObject obj = in.readObject();
			ASN1Sequence seq = ASN1Sequence.getInstance(obj);
			X509Name name = new X509Name(seq);
			issuer = name.toString();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Serials are compared as lowercase hex strings, just as in the PrivateKey overload.
		String sn = iasn.getSerialNumber().getSerialNumber().toString(16);

		// compare certificate with recipient's
		String certIssuerName = ((X509Certificate) cert).getIssuerDN()
				.toString();
		String certSN = ((X509Certificate) cert).getSerialNumber()
				.toString(16);
		// A serial mismatch stops before the module is asked to unwrap anything.
		if (!certSN.equals(sn)) {
			throw new CertificateNotMatchException(
					"Certification is not match");
		}

		// encKey goes to the module's priKeyDecryptByRsa with m_container and m_keyType parsed as
		// an int. Errors from that call or from the parse are not converted to
		// DecryptKeyException.
		byte[] encKey = receiver.getEncKey();

		//　铂金接口
		byte[] key = p11Impl.priKeyDecryptByRsa(m_container, Integer.parseInt(m_keyType), encKey);

		// 解析信封中的 EncryptedContentInfo
		// 获取 EncryptedContentInfo 单元
		EncryptedContentInfo encConInfo = sed.getEncryptedContentInfo();

		// 解析信封中的 AlgID
		// 获取 AlgID
		Item algorithmItem = encConInfo.getContentEncryptionAlgorithm();
		byte[] algorithmByte = new byte[algorithmItem.length];
		System.arraycopy(inData, algorithmItem.offset, algorithmByte, 0,
				algorithmByte.length);
		in = new ASN1InputStream(algorithmByte);
		

		String algName = "";
		try {
			AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(in
					.readObject());
			String algoid = alg.getObjectId().getId();
			// An unsupported content algorithm OID ends in AlgorithmNotFoundException.
			algName = getAlgorithmNameByOid(algoid);

		} catch (Exception e) {
			
			throw new AlgorithmNotFoundException(e.getMessage());
		}

		// 获取IV
		Item ivItem = encConInfo.getIvParameter();
		// The IV is parsed the same way as in the PrivateKey overload: inner tag at bs[2], a
		// one-byte length at bs[3], content from bs[4], and NULL or empty meaning no IV.
		byte[] bs = DerUtil.getItemDataAndTag(inData, ivItem);
		IvParameterSpec param = null;
		if (bs.length != 0)
		{
			if (bs[2] == 0x05 && bs[3] == 0x00)
			{
				// do not have IV
			}
			else
			{
				// have IV
				byte[] tmp = new byte[bs[3]];
				System.arraycopy(bs, 4, tmp, 0, tmp.length);
				param = new IvParameterSpec(tmp);
			}
		}

		// 解析信封中的 EncryptedDataInfo 的 encrypt data
		Item encConInfoItem = encConInfo.getEncryptedContent();
		byte[] encdata = new byte[encConInfoItem.length];
		System.arraycopy(inData, encConInfoItem.offset, encdata, 0,
				encdata.length);

		// 解密业务数据
		byte[] out = null;
		try {
			// The module returns raw key bytes, and they are wrapped in a SecretKeySpec named by
			// the transformation's prefix.
			Cipher cd = Cipher.getInstance(algName);
			SecretKey sk = new SecretKeySpec(key,
					getAlgorithmFromAllName(algName));
			cd.init(Cipher.DECRYPT_MODE, sk, param);
			out = cd.doFinal(encdata);
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
			throw new DecryptDataException(ex.getMessage());
		}
		
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(out);
		md.digest();
		Item certItem = sed.getCertificates();
		// 提取证书列表
		List certs = new ArrayList();
		DerUtil.parseSequence(inData, certItem, certs);

		int pos = 0;
		// The first embedded certificate is treated as the signer, as in the other overload.
		Item signerCertItem = (Item) certs.get(pos);
		byte[] certByte = new byte[signerCertItem.length];
		System.arraycopy(inData, signerCertItem.offset, certByte, 0,
				signerCertItem.length);
		// 提取签名证书列表
		
		CertificateFactory oCf = CertificateFactory.getInstance("X.509");
		InputStream ois = new ByteArrayInputStream(certByte);

		X509Certificate oCert = (X509Certificate) oCf.generateCertificate(ois);

		String issName = oCert.getIssuerDN().getName();
		String serialNum = oCert.getSerialNumber().toString(16);

		// 取得CRL
		
		sed.getCrls();
		// 取得SignerInfos

		Item signerInfoItem = sed.getSignerInfos();

		SignerInfo si = new SignerInfo(inData, signerInfoItem.offset,
				signerInfoItem.length);

		// 获取SignerInfo

		Item issAndSNItem = si.getIssuerAndSerialNumber();
		org.fenvavia.jce.fastparser.IssuerAndSerialNumber issAndSn = new org.fenvavia.jce.fastparser.IssuerAndSerialNumber(
				inData, issAndSNItem);

		Item issuerItem = issAndSn.getIssuer();
		byte[] issuerByte = DerUtil.getItemDataAndTag(inData, issuerItem);
		ASN1InputStream asn1Input = new ASN1InputStream(issuerByte);
		String signerIssuer = "";
		try {
			DERObject signerObj = asn1Input.readObject();
			ASN1Sequence signerSeq = ASN1Sequence.getInstance(signerObj);
			X509Name signerIssuerName = new X509Name(signerSeq);
			signerIssuer = signerIssuerName.toString();
			asn1Input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String signerSN = issAndSn.getSerialNumber().getSerialNumber().toString(
				16);

		// 比较签名证书是否一致
		if (!signerSN.equals(serialNum)) {
			out = null;
			throw new CertificateNotMatchException(
					"signer's Certificate is not match");
		}

		Item digestAlgorithmItem = si.getDigestAlgorithm();
		String digestAlgorithm = DerUtil.toDERObjectIdentifier(inData,
				digestAlgorithmItem.offset, digestAlgorithmItem.length);

		Item digestEncryAlgorithmItem = si.getDigestEncryptionAlgorithm();
		String digestEncryptionAlgorithm = DerUtil.toDERObjectIdentifier(
				inData, digestEncryAlgorithmItem.offset,
				digestEncryAlgorithmItem.length);

		Item digestItem = si.getEncryptedDigest();
		byte[] signedDigest = new byte[digestItem.length];
		System.arraycopy(inData, digestItem.offset, signedDigest, 0,
				digestItem.length);

		// 验证签名
		if (!"SHA1".equals(getAlgorithmNameByOid(digestAlgorithm))
				|| !"RSA".equals(getAlgorithmNameByOid(digestEncryptionAlgorithm))) {
			throw new AlgorithmNotFoundException("unsupported signature algorithm oid: "
					+ digestAlgorithm + " " + digestEncryptionAlgorithm);
		}

		Signature oSign = Signature.getInstance("SHA1withRSA");
		oSign.initVerify(oCert);
		oSign.update(out);

		// The plaintext is returned only when the signature verifies against the embedded
		// certificate's key.
		boolean isSigner = oSign.verify(signedDigest);
		if (!isSigner) {
			throw new Exception("signer's Certificate is not right !");
		}
		return out;

	}

	/**
	 * get Algorithm name(std name) used on java by oid
	 * 
	 * @param oid
	 * @return algorithm name
	 * @throws AlgorithmNotFoundException
	 */

	private static String getAlgorithmNameByOid(String oid)
			throws AlgorithmNotFoundException {
		// Trimming lets OIDs with surrounding whitespace still match.
		oid = oid.trim();
		// 3des des sha RSA
		if (oid.equals("1.2.840.113549.3.7")) {
			// Cipher OIDs map to full transformations for Cipher.getInstance, while the SHA1 and
			// RSA names are used only in the comparison inside decrypt.
			return "DESede/CBC/PKCS5Padding";
		} else if (oid.equals("1.3.14.3.2.7")) {
			return "DES/CBC/PKCS5Padding";
		} else if (oid.equals(ID_SHA1)) {
			return "SHA1";
		} else if (oid.equals("1.2.840.113549.1.1.1")) {
			return "RSA";
		}

			// Any OID not listed above raises AlgorithmNotFoundException, carrying the OID in its
			// message.
			throw new AlgorithmNotFoundException("暂时不支持此种算法 oid: " + oid);
	}

	/**
	 * build the AlgorithmIdentifier of a symmetric algorithm, with a random IV
	 * where the algorithm uses one
	 * 
	 * @param alg
	 * @return AlgorithmIdentifier object
	 */
	private static AlgorithmIdentifier getAlgorithmIdentifier_bjca(int alg) {
		String oid = null;
		boolean hasIV = false;

		// Codes 10 to 14 each select an OID. Only code 10 is marked as having no IV, and encrypt
		// passes 12.
		if (alg == 10) {
			oid = "1.2.840.113549.3.4";
			hasIV = false;
		} else if (alg == 13) {
			oid = "1.2.840.113549.3.2";
			hasIV = true;
		} else if (alg == 12) {
			oid = "1.2.840.113549.3.7";
			hasIV = true;
		} else if (alg == 11) {
			oid = "1.3.14.3.2.7";
			hasIV = true;
		} else if (alg == 14) {
			oid = "2.16.840.1.101.3.4.2";
			hasIV = true;
		}
		DERObject sIV = null;
		if (hasIV) {
			// Each call draws a fresh IV_LENGTH-byte IV from a new SecureRandom, so two messages
			// do not share an IV through this method.
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom ivRandom = new java.security.SecureRandom();
			ivRandom.nextBytes(iv);
			sIV = new DEROctetString(iv);
		}

		// The IV octet string is wrapped in a sequence that becomes the parameters. Encrypt reads
		// element 0 of it, and decrypt expects the inner tag at byte 2 of the encoding.
		DERConstructedSequence cont = new DERConstructedSequence();
		cont.addObject(sIV);

		AlgorithmIdentifier algID = new AlgorithmIdentifier(
				new DERObjectIdentifier(oid), cont);
		return algID;
	}

	private static String getAlgorithmFromAllName(String allName) {
		// The result is the text before the first slash, so "DES/CBC/PKCS5Padding" gives "DES". A
		// name with no slash makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int i = allName.indexOf("/");
		String algName = allName.substring(0, i);
		return algName;
	}

}
