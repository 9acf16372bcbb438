/*
 * Exercises WrapCard's operations against independent checks. SM2 key pairs from genSm2Keypair are
 * used to sign and verify, both by raw public key and through a TestCerts certificate, and one
 * signature is also checked with bcprov's SM2Signer. SM2 encryption, P10 generation and random
 * bytes are checked by round trip or by size. RSA signing and decryption are compared with the
 * JDK. An RSA key pair from genRSAKeyPair is split out of its reply and passed through Card's sign
 * and verify. Each test that needs keys makes its own.
 */
package com.quatetix.device.local;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.fenvavia.TestCerts;
import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.pkcs.CertificationRequest;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.crypto.params.RSAPrivateCrtKeyParameters;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.fenvavia.util.MathUtil;
import org.fenvavia.util.encoders.Base64;
import org.junit.Test;

public class WrapCardTest {
	private final WrapCard wrapCard = new WrapCard();
	private final byte[] message = "SM2 message".getBytes();

	@Test
	public void sm2KeyPairSignsAndVerifies() throws Exception {
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		assertEquals(64, kp.getPublicKey().length);
		assertEquals(32, kp.getPrivateKey().length);
		byte[] sign = wrapCard.sm3WithSM2SignUtil(message, kp.getPublicKey(), kp.getPrivateKey());
		assertTrue(wrapCard.vefiySM3WithSM2Sign(message, kp.getPublicKey(), sign));
		assertFalse(wrapCard.vefiySM3WithSM2Sign("changed".getBytes(), kp.getPublicKey(), sign));
	}

	@Test
	public void sm3WithSM2SignatureVerifiesWithCertificateAndStandardSigner() throws Exception {
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		X509CertificateStructure cert = TestCerts.sm2Cert(kp, 1, new Date(System.currentTimeMillis() + TestCerts.DAY));
		byte[] sign = wrapCard.sm3WithSM2Sign(message, cert, kp.getPrivateKey());
		assertTrue(wrapCard.vefiySM3WithSM2Sign(message, cert, sign));
		assertFalse(wrapCard.vefiySM3WithSM2Sign("changed".getBytes(), cert, sign));

		// bcprov's own SM2 signer, default ID 1234567812345678, checks SM3Digest.addId and SM2Signer
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		// bcprov decodes the SEC1 uncompressed form, so the 64-byte x || y gets a 0x04 prefix,
		// giving 65 bytes.
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(kp.getPublicKey(), 0, point, 1, 64);
		org.bouncycastle.crypto.signers.SM2Signer signer = new org.bouncycastle.crypto.signers.SM2Signer();
		signer.init(false, new ECPublicKeyParameters(x9.getCurve().decodePoint(point),
				new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN())));
		signer.update(message, 0, message.length);
		// Passing here ties sm3WithSM2Sign's output to the signature encoding and the Z
		// computation that bcprov's signer uses.
		assertTrue(signer.verifySignature(sign));
	}

	@Test
	public void hashedDataSignatureVerifiesWithCertificate() throws Exception {
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		X509CertificateStructure cert = TestCerts.sm2Cert(kp, 2, new Date(System.currentTimeMillis() + TestCerts.DAY));
		// The hash is taken over the message together with the public key and the ID.
		// sm2SignWithHashedData then signs those bytes as given, so flipping one bit of them must
		// break verification.
		byte[] hash = wrapCard.sm3(message, kp.getPublicKey(), "1234567812345678".getBytes());
		byte[] sign = wrapCard.sm2SignWithHashedData(hash, kp.getPrivateKey());
		assertTrue(wrapCard.vefiySm2SignWithHashedData(hash, cert, sign));
		hash[0] ^= 1;
		assertFalse(wrapCard.vefiySm2SignWithHashedData(hash, cert, sign));
	}

	@Test
	public void sm2EncryptDecrypt() throws Exception {
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		X509CertificateStructure cert = TestCerts.sm2Cert(kp, 3, new Date(System.currentTimeMillis() + TestCerts.DAY));
		// The 40-byte plain text is longer than one 32-byte SM3 output.
		byte[] data = "forty bytes of plain text, more than one".getBytes();
		byte[] cipher = wrapCard.sm2Encrypt(cert, data);
		// Unlike the module's status replies, sm2Decrypt reports a failure by returning null.
		assertArrayEquals(data, wrapCard.sm2Decrypt(kp.getPrivateKey(), cipher));
		// a cut cipher text that is no DER
		assertNull(wrapCard.sm2Decrypt(kp.getPrivateKey(), java.util.Arrays.copyOf(cipher, 10)));
	}

	@Test
	public void p10RequestCarriesSubjectAndVerifiableSignature() throws Exception {
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		String dn = "CN=Request,O=Quatetix,C=CN";
		// The generator returns Base64 text of a DER CertificationRequest. Its signature must
		// verify over the DER of the CertificationRequestInfo using the raw public key.
		CertificationRequest req = new CertificationRequest((ASN1Sequence) new ASN1InputStream(
				Base64.decode(wrapCard.p10GeneratorString_SM2(dn, kp))).readObject());
		assertEquals(new X509Name(dn), req.getCertificationRequestInfo().getSubject());
		assertTrue(wrapCard.vefiySM3WithSM2Sign(req.getCertificationRequestInfo().getDEREncoded(), kp.getPublicKey(),
				req.getSignature().getBytes()));

		// The overload that takes a stream writes a trace to it. A temp file catches the trace,
		// and only the presence of the derSign label is checked.
		File trace = File.createTempFile("p10", ".txt");
		trace.deleteOnExit();
		FileOutputStream out = new FileOutputStream(trace);
		assertNotNull(wrapCard.p10GeneratorString_SM2(dn, kp, out));
		out.close();
		assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("derSign: "));
	}

	@Test
	public void randomHasRequestedLength() {
		assertEquals(24, wrapCard.genRandom(24).length);
	}

	@Test
	public void rsaExternalSignMatchesJdkAndDecryptNeedsTheRightKey() throws Exception {
		KeyPair kp = TestCerts.rsaKeys();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
		// externalSign takes the key as CRT parameters, built here from the JDK key's components,
		// together with its encoded form.
		RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
				k.getCrtCoefficient());
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initSign(kp.getPrivate());
		jdk.update(message);
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(message);
		assertArrayEquals(jdk.sign(), wrapCard.externalSign(params, hash, k.getEncoded()));

		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		byte[] cipher = c.doFinal(message);
		assertArrayEquals(message, wrapCard.rsaExternalDecrypt(kp.getPrivate(), cipher));
		// This holds only if the second key from rsaKeys differs from the first; decrypting with
		// the wrong key gives null.
		assertNull(wrapCard.rsaExternalDecrypt(TestCerts.rsaKeys().getPrivate(), cipher));
	}

	@Test
	public void cardRsaKeyPairSignsAndVerifies() throws Exception {
		byte[] reply = wrapCard.genRSAKeyPair(1024);
		assertEquals(0, MathUtil.byte2int(reply, 0));
		Item spki = new Item();
		// computeOffset's offset is relative to base 4, so offset plus length is the public key's
		// whole size: header 30 81 9F gives 3 + 159 = 162. The private key is everything after
		// that.
		DerUtil.computeOffset(reply, spki, 4, 0);
		int publicLength = spki.offset + spki.length;
		byte[] publicKey = new byte[publicLength];
		byte[] privateKey = new byte[reply.length - 4 - publicLength];
		System.arraycopy(reply, 4, publicKey, 0, publicKey.length);
		System.arraycopy(reply, 4 + publicLength, privateKey, 0, privateKey.length);

		Card card = Card.getInstance();
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(message);
		byte[] sign = card.externalSign(Card.RSA_SHA1, hash, privateKey);
		assertEquals(0, MathUtil.byte2int(sign, 0));
		byte[] signValue = new byte[sign.length - 4];
		System.arraycopy(sign, 4, signValue, 0, signValue.length);
		byte[] verify = card.externalVerify(Card.RSA_SHA1, hash, signValue, publicKey);
		assertEquals(0, MathUtil.byte2int(verify, 0));
		// As with Card's RSA verify in CardStubTest, the verdict byte after the status is 0 for a
		// match.
		assertEquals(0, verify[4]);
	}
}
