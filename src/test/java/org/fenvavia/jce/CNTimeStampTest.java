/*
 * Tests CNTimeStamp round trips with one SM2 key pair and a self-signed certificate from
 * TestCerts. Each test builds a signed response for the SM3 hash of a fixed text, parses it back,
 * and checks the hash, serial, digest algorithm, certificates and signature. Other tests read the
 * same response with GetP7InfoUtil and with the fastparser SignedData. signedData builds PKCS#7
 * structures in layouts the response lacks. The key pair and hash are made once per test instance
 * and shared by every helper.
 */
package org.fenvavia.jce;

import static org.junit.Assert.*;

import com.quatetix.device.local.WrapCard;

import java.math.BigInteger;
import java.util.Date;

import org.fenvavia.TestCerts;
import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.ASN1Set;
import org.fenvavia.asn1.BERSet;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DERSequence;
import org.fenvavia.asn1.DERSet;
import org.fenvavia.asn1.DERUTCTime;
import org.fenvavia.asn1.cms.Attribute;
import org.fenvavia.asn1.cms.CMSAttributes;
import org.fenvavia.asn1.cms.CMSObjectIdentifiers;
import org.fenvavia.asn1.cms.ContentInfo;
import org.fenvavia.asn1.cms.IssuerAndSerialNumber;
import org.fenvavia.asn1.cms.SignerIdentifier;
import org.fenvavia.asn1.cms.SignerInfo;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.SignedData;
import org.fenvavia.jce.fastparser.TimeStampRawData;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.fenvavia.util.GetP7InfoUtil;
import org.fenvavia.util.encoders.Base64;
import org.junit.Test;

/**
 * Time stamps made and parsed by CNTimeStamp, and the PKCS#7 readers on the response.
 */
public class CNTimeStampTest {
	private final WrapCard wrapCard = new WrapCard();
	private final DeviceKeyPair kp = wrapCard.genSm2Keypair();
	private final byte[] hash;

	public CNTimeStampTest() throws Exception {
		// SM3 digest of the document text with no public key or id mixed in; every response stamps
		// this hash.
		hash = wrapCard.sm3("signed document".getBytes(), null, null);
	}

	/**
	 * Builds a response signed with kp's private key that carries cert. With fromRequest, the hash
	 * arrives inside an encoded request made by a second CNTimeStamp; otherwise it goes straight
	 * to update. The tests cover both paths.
	 */
	private byte[] response(X509CertificateStructure cert, boolean fromRequest) throws Exception {
		CNTimeStamp ts = new CNTimeStamp(new X509CertificateStructure[] { cert });
		if (fromRequest) {
			ts.updateRequest(new CNTimeStamp().createRequest(hash, true));
		} else {
			ts.update(hash);
		}
		return ts.getEncoded(kp.getPrivateKey(), true);
	}

	/**
	 * validFor is added to the current time to give the end date, so a negative value gives a
	 * certificate that has already expired.
	 */
	private X509CertificateStructure cert(long validFor) throws Exception {
		return TestCerts.sm2Cert(kp, 0x1234, new Date(System.currentTimeMillis() + validFor));
	}

	@Test
	public void requestResponseParsesAndVerifies() throws Exception {
		X509CertificateStructure cert = cert(TestCerts.DAY);
		CNTimeStamp parsed = new CNTimeStamp(response(cert, true));
		assertArrayEquals(hash, parsed.getOriginalHashByte());
		// the request's hash structure starts with an AlgorithmIdentifier, as update writes it
		ASN1Sequence request = (ASN1Sequence) new ASN1InputStream(new CNTimeStamp().createRequest(hash, true)).readObject();
		// Element 1 of the request is the hash structure, and its first element must itself be a
		// sequence.
		assertTrue(((ASN1Sequence) request.getObjectAt(1)).getObjectAt(0) instanceof ASN1Sequence);
		// Serial 0x1234 reads back as the hex string "1234".
		assertEquals("1234", parsed.getSerialNumber());
		assertEquals("1.2.156.10197.1.401", parsed.getDigestAlgorithm());
		assertEquals(cert, parsed.getCertificates()[0]);
		assertEquals(cert, parsed.getSigningCertificate());
		// verify(null) checks against the certificate inside the response; passing an encoded
		// certificate checks against that one instead.
		assertTrue(parsed.verify(null));
		assertTrue(parsed.verify(cert.getEncoded()));
	}

	@Test
	public void digestFormVerifies() throws Exception {
		CNTimeStamp parsed = new CNTimeStamp(response(cert(TestCerts.DAY), false));
		assertArrayEquals(hash, parsed.getOriginalHashByte());
		assertTrue(parsed.verify(null));
	}

	@Test
	public void changedAttributeOrExpiredCertificateFails() throws Exception {
		byte[] resp = response(cert(TestCerts.DAY), true);
		// Element 3 of the parts is the message digest. Flipping the low bit of its first byte,
		// where it first occurs in the response, changes the signed attributes, so the signature
		// no longer matches.
		byte[] digest = GetP7InfoUtil.getAttributeSignValueAndCert(resp)[3];
		resp[indexOf(resp, digest)] ^= 1;
		assertFalse(new CNTimeStamp(resp).verify(null));

		// signed after the certificate's end date
		assertFalse(new CNTimeStamp(response(cert(-TestCerts.DAY), true)).verify(null));
	}

	@Test
	public void p7AttributesOfResponse() throws Exception {
		X509CertificateStructure cert = cert(TestCerts.DAY);
		byte[] resp = response(cert, true);
		// For this response, element 0 is the signer certificate, 1 the signature, 2 the signed
		// attributes re-encoded, 3 the message digest, and 4 the bytes that digest was computed
		// over.
		byte[][] parts = GetP7InfoUtil.getAttributeSignValueAndCert(resp);
		assertArrayEquals(cert.getEncoded(), parts[0]);
		assertArrayEquals(wrapCard.sm3(parts[4], null, null), parts[3]);
		// the attributes re-encoded as a SET are what the signature covers
		assertTrue(wrapCard.vefiySM3WithSM2Sign(parts[2], cert, parts[1]));

		String[] attrs = GetP7InfoUtil.getAttrsFromP7(resp);
		// The attribute strings are the content type OID, a 14-digit time and the Base64 of the
		// message digest.
		assertEquals("1.2.840.113549.1.9.16.1.4", attrs[0]);
		assertTrue(attrs[1].matches("\\d{14}"));
		assertEquals(Base64.encode_str(parts[3]), attrs[2]);
	}

	@Test
	public void fastSignedDataOfResponse() throws Exception {
		X509CertificateStructure cert = cert(TestCerts.DAY);
		byte[] resp = response(cert, true);
		// ContentInfo, past its contentType, to the [0] content
		Item it = new Item();
		// The first call reads the outer ContentInfo header; its offset is where the content
		// starts, which is the contentType OID.
		DerUtil.computeOffset(resp, it, 0, 0);
		int p = it.offset;
		DerUtil.computeOffset(resp, it, 0, p);
		// Offset plus length steps past the OID to the [0] element, which holds the SignedData.
		DerUtil.computeOffset(resp, it, 0, it.offset + it.length);
		SignedData sd = new SignedData(resp, it);
		// Version, signer count and certificate count, as the response writes them.
		assertEquals(1, sd.getVersion());
		assertEquals(1, sd.getSignerInfos().size());
		assertEquals(1, sd.getCertificates().size());
		// the TSTInfo names its type by the time-stamping OID
		assertTrue(indexOf(resp, TimeStampRawData.OID_TimeStamping) > 0);
		// A certificate's Item, read with its tag and length, is byte for byte the certificate's
		// DER encoding.
		assertArrayEquals(cert.getEncoded(), DerUtil.getItemDataAndTag(resp, (Item) sd.getCertificates().iterator().next()));
	}

	@Test
	public void p7PartsOfOtherLayouts() throws Exception {
		byte[] signature = "signature".getBytes();
		// no certificates, no signed attributes, a time-stamp token as unsigned attribute
		DERSequence token = new DERSequence(new DEROctetString("token".getBytes()));
		byte[] p7 = signedData(null, null, signature, new DERSet(new Attribute(
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token))));
		byte[][] parts = GetP7InfoUtil.getAttributeSignValueAndCert(p7);
		// With no certificates, element 0 is null; element 5 holds the time-stamp token taken from
		// the unsigned attributes.
		assertNull(parts[0]);
		assertArrayEquals(signature, parts[1]);
		assertArrayEquals(token.getEncoded(), parts[5]);
		// Without signed attributes, the attribute strings are three nulls.
		assertArrayEquals(new String[3], GetP7InfoUtil.getAttrsFromP7(p7));

		// a certificate, and the message digest first of four signed attributes
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(new Date()))));
		attributes.add(new Attribute(CMSAttributes.counterSignature, new DERSet(new DEROctetString(signature))));
		X509CertificateStructure cert = cert(TestCerts.DAY);
		// Element 3 must find the message digest among the four attributes even though other
		// attributes surround it.
		parts = GetP7InfoUtil.getAttributeSignValueAndCert(signedData(new DERSet(cert), new BERSet(attributes), signature, null));
		assertArrayEquals(cert.getEncoded(), parts[0]);
		assertArrayEquals(signature, parts[1]);
		assertArrayEquals(hash, parts[3]);
	}

	/**
	 * Builds a PKCS#7 ContentInfo of type signedData with one SignerInfo. The signature bytes are
	 * placed as given and never computed, and the issuer, serial and inner content are fixed. A
	 * null argument leaves out the certificates, signed attributes or unsigned attributes, and
	 * CRLs are always absent.
	 */
	private static byte[] signedData(ASN1Set certs, ASN1Set signedAttributes, byte[] signature, ASN1Set unsignedAttributes) {
		AlgorithmIdentifier sm3 = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.401"));
		SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(new X509Name("CN=Test"),
				BigInteger.ONE)), sm3, signedAttributes, new AlgorithmIdentifier(new DERObjectIdentifier(
				"1.2.156.10197.1.301.1")), new DEROctetString(signature), unsignedAttributes);
		org.fenvavia.asn1.cms.SignedData sd = new org.fenvavia.asn1.cms.SignedData(new DERSet(sm3), new ContentInfo(
				CMSObjectIdentifiers.data, new DEROctetString("content".getBytes())), certs, null, new DERSet(signer));
		return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getDEREncoded();
	}

	private static int indexOf(byte[] data, byte[] part) {
		// Naive search for the first position where part occurs in data. It returns -1 when part
		// is absent, including when part is longer than data, and 0 for an empty part.
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
