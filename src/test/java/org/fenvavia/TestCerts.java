/*
 * Builds self-signed X.509 certificates for the tests. sm2Cert and rsaCert each wrap the subject
 * key in a SubjectPublicKeyInfo, then pass cert a signature AlgorithmIdentifier and a TbsSigner.
 * cert fills a version 3 TBS structure, has the signer sign its DER encoding, and joins TBS,
 * algorithm and signature into the certificate sequence. SM2 signing goes through WrapCard and RSA
 * signing through the JDK's Signature, and rsaCert re-parses its result with the JDK
 * CertificateFactory.
 */
package org.fenvavia;

import com.quatetix.device.local.WrapCard;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERBitString;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERNull;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DERSequence;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.SubjectPublicKeyInfo;
import org.fenvavia.asn1.x509.TBSCertificateStructure;
import org.fenvavia.asn1.x509.Time;
import org.fenvavia.asn1.x509.V3TBSCertificateGenerator;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.asn1.x9.X9ObjectIdentifiers;
import org.fenvavia.jce.valuebean.DeviceKeyPair;

/**
 * Self-signed test certificates: SM2 ones signed through WrapCard, RSA ones through the JDK.
 */
public class TestCerts {
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	/**
	 * Signs raw TBS bytes and returns the value that goes into the signature bit string; it throws
	 * Exception so lambdas can call JCA methods that have checked exceptions.
	 */
	interface TbsSigner {
		byte[] sign(byte[] tbs) throws Exception;
	}

	public static X509CertificateStructure sm2Cert(DeviceKeyPair kp, int serial, Date end) throws Exception {
		// The subject key is written as an uncompressed point: 0x04 followed by the first 64 bytes
		// of the device public key, 65 bytes in all. getPublicKey must therefore hold at least 64
		// bytes.
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(kp.getPublicKey(), 0, point, 1, 64);
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
				new DERObjectIdentifier("1.2.156.10197.1.301")), point);
		// The signing lambda hands both halves of the key pair to WrapCard, which signs the TBS
		// bytes.
		return cert(serial, end, spki, new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.501")),
				tbs -> new WrapCard().sm3WithSM2SignUtil(tbs, kp.getPublicKey(), kp.getPrivateKey()));
	}

	public static KeyPair rsaKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// Each call generates a fresh 1024-bit pair.
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	public static X509Certificate rsaCert(KeyPair kp, int serial) throws Exception {
		// Reads the JDK's X.509 encoding of the public key back as an ASN.1 sequence, so the
		// SubjectPublicKeyInfo holds exactly that key.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
				(ASN1Sequence) new ASN1InputStream(kp.getPublic().getEncoded()).readObject());
		// Valid from two days ago until one day from now.
		X509CertificateStructure cert = cert(serial, new Date(System.currentTimeMillis() + DAY), spki,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE), tbs -> {
					Signature s = Signature.getInstance("SHA1withRSA");
					s.initSign(kp.getPrivate());
					s.update(tbs);
					return s.sign();
				});
		// Re-parsing the encoded structure through the JDK CertificateFactory yields an
		// X509Certificate that JCE code accepts.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	private static X509CertificateStructure cert(int serial, Date end, SubjectPublicKeyInfo spki,
			AlgorithmIdentifier sigAlg, TbsSigner signer) throws Exception {
		// Issuer and subject are the same name, so every certificate is self-signed; serial 5
		// gives the common name "Test 5".
		X509Name name = new X509Name("CN=Test " + serial + ",O=Quatetix,C=CN");
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		gen.setSerialNumber(new DERInteger(BigInteger.valueOf(serial)));
		// This algorithm must equal the one appended after the TBS below, which is why sigAlg is
		// passed in once and used in both places.
		gen.setSignature(sigAlg);
		gen.setIssuer(name);
		gen.setSubject(name);
		// The start date is always two days before now, so an end date one day in the past, as
		// cert(-DAY) in CNTimeStampTest gives, leaves a window that closed a day ago.
		gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 2 * DAY)));
		gen.setEndDate(new Time(end));
		gen.setSubjectPublicKeyInfo(spki);
		TBSCertificateStructure tbs = gen.generateTBSCertificate();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlg);
		// The signature covers exactly the DER encoding of the TBS.
		v.add(new DERBitString(signer.sign(tbs.getDEREncoded())));
		return new X509CertificateStructure(new DERSequence(v));
	}
}
