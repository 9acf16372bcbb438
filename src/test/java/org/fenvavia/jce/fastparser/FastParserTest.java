/*
 * Tests the fastparser readers, which locate DER elements as Item offsets and lengths in a byte
 * array instead of building objects. Each test encodes a structure with the asn1 classes or
 * TestCerts, points a reader at it, and compares the located fields with the values that went in.
 * The structures are an enveloped data recipient, an RSA certificate key, digested data fields and
 * a signer info's attributes. getItemData returns an element's contents, and getItemDataAndTag
 * returns the element with its tag and length.
 */
package org.fenvavia.jce.fastparser;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.TestCerts;
import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERNull;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DERSequence;
import org.fenvavia.asn1.DERSet;
import org.fenvavia.asn1.cms.Attribute;
import org.fenvavia.asn1.cms.CMSAttributes;
import org.fenvavia.asn1.cms.CMSObjectIdentifiers;
import org.fenvavia.asn1.cms.KeyTransRecipientInfo;
import org.fenvavia.asn1.cms.RecipientIdentifier;
import org.fenvavia.asn1.cms.SignerIdentifier;
import org.fenvavia.asn1.oiw.OIWObjectIdentifiers;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.X509Name;
import org.junit.Test;

public class FastParserTest {
	@Test
	public void envelopedDataWithRecipientInfo() throws Exception {
		X509Name issuer = new X509Name("CN=Issuer,C=CN");
		byte[] encKey = "encrypted key".getBytes();
		byte[] content = "encrypted content".getBytes();
		KeyTransRecipientInfo ktri = new KeyTransRecipientInfo(new RecipientIdentifier(
				new org.fenvavia.asn1.cms.IssuerAndSerialNumber(issuer, BigInteger.valueOf(300))),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(encKey));
		org.fenvavia.asn1.cms.EncryptedContentInfo eci = new org.fenvavia.asn1.cms.EncryptedContentInfo(
				CMSObjectIdentifiers.data, new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC,
						new DEROctetString(new byte[8])), new DEROctetString(content));
		byte[] der = new org.fenvavia.asn1.cms.EnvelopedData(null,
				new DERSet(new org.fenvavia.asn1.cms.RecipientInfo(ktri)), eci, null).getDEREncoded();

		Item it = new Item();
		// Only the length is set, to der.length, so the Item spans the whole encoding.
		it.length = der.length;
		EnvelopedData ed = new EnvelopedData(der, it);
		assertEquals(1, ed.getVRecipientInfo().size());
		RecipientInfo ri = (RecipientInfo) ed.getVRecipientInfo().get(0);
		assertArrayEquals(encKey, ri.getEncKey());
		// The recipient info holds only an Item for its issuer and serial; a fastparser
		// IssuerAndSerialNumber reads the values out of the same bytes.
		IssuerAndSerialNumber ias = new IssuerAndSerialNumber(der, ri.getIssuerAndSerialNumber());
		// Serial 300 is encoded as the two bytes 0x01 0x2C and decodes back to 300.
		assertEquals(BigInteger.valueOf(300), ias.getSerialNumber().getSerialNumber());
		assertArrayEquals(issuer.getDEREncoded(), DerUtil.getItemDataAndTag(der, ias.getIssuer()));
		assertArrayEquals(content, DerUtil.getItemData(der, ed.getEncryptedContentInfoObject().getEncryptedContent()));
	}

	@Test
	public void publicKeyOfRsaCertificate() throws Exception {
		KeyPair kp = TestCerts.rsaKeys();
		byte[] cert = TestCerts.rsaCert(kp, 9).getEncoded();
		Item it = new Item();
		// it now describes the outer certificate sequence, which parseSequence splits into the
		// TBS, algorithm and signature Items.
		DerUtil.computeOffset(cert, it, 0, 0);
		List parts = new ArrayList();
		DerUtil.parseSequence(cert, it, parts);
		List tbs = new ArrayList();
		DerUtil.parseSequence(cert, (Item) parts.get(0), tbs);
		// [0] version, serialNumber, signature, issuer, validity, subject, subjectPublicKeyInfo
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(cert, (Item) tbs.get(6));
		// The moduli are compared because the two key objects come from different decoders.
		assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(), ((RSAPublicKey) spki.getPublicKey(cert)).getModulus());
	}

	@Test
	public void digestedDataFields() throws Exception {
		byte[] digest = new byte[20];
		java.util.Arrays.fill(digest, (byte) 0x5a);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(0));
		v.add(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
		v.add(new org.fenvavia.asn1.cms.ContentInfo(CMSObjectIdentifiers.data, new DEROctetString("content".getBytes())));
		v.add(new DEROctetString(digest));
		byte[] der = new DERSequence(v).getDEREncoded();

		Item all = new Item();
		DerUtil.computeOffset(der, all, 0, 0);
		DigestedData d = new DigestedData(der, all);
		// Version 0 is encoded in a single content byte.
		assertEquals(1, d.get_version().length);
		assertArrayEquals(digest, DerUtil.getItemData(der, d.get_digest()));
	}

	@Test
	public void signerInfoWithUnsignedAttributes() throws Exception {
		byte[] signature = "signature".getBytes();
		Attribute unsigned = new Attribute(CMSAttributes.counterSignature, new DERSet(new DEROctetString("counter".getBytes())));
		org.fenvavia.asn1.cms.SignerInfo info = new org.fenvavia.asn1.cms.SignerInfo(new SignerIdentifier(
				new org.fenvavia.asn1.cms.IssuerAndSerialNumber(new X509Name("CN=Issuer,C=CN"), BigInteger.ONE)),
				new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), null,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(signature),
				new DERSet(unsigned));
		// the set of signer infos, read as PKCS7SignedAndEnvelopedData reads it
		byte[] der = new DERSet(info).getDEREncoded();
		Item set = new Item();
		DerUtil.computeOffset(der, set, 0, 0);
		// Reading starts at the set's content offset, so the SignerInfo is the first element
		// inside it; the set's content length bounds the read.
		SignerInfo si = new SignerInfo(der, set.offset, set.length);
		assertArrayEquals(signature, DerUtil.getItemData(der, si.getEncryptedDigest()));
		// The unsigned attributes' contents are the one attribute's full encoding, because the set
		// holds only that attribute.
		assertArrayEquals(unsigned.getDEREncoded(), DerUtil.getItemData(der, si.getUnauthenticatedAttributes()));
	}
}
