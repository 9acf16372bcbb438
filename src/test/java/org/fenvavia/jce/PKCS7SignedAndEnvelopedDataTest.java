/*
 * Round trips PKCS7SignedAndEnvelopedData between two RSA key pairs with self-signed certificates
 * from TestCerts. One test uses JCE private keys, the other a P11Interface whose methods use those
 * same keys. The first test also checks how the encrypted content is encoded, and the exceptions
 * raised for input that is not an envelope, for a recipient that does not match, and for a damaged
 * signature.
 */
package org.fenvavia.jce;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.fenvavia.TestCerts;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.pkcs.ContentInfo;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.jce.exception.CertificateNotMatchException;
import org.fenvavia.jce.fastparser.FastPkcs7;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.interfaces.P11Interface;
import org.junit.Test;

public class PKCS7SignedAndEnvelopedDataTest {
	private final byte[] data = "signed and enveloped".getBytes();

	/** A security module over JCE keys: one signing key, one decryption key. */
	private static P11Interface module(final PrivateKey signKey, final PrivateKey decryptKey) {
		return new P11Interface() {
			// container and keyType are ignored, and every call signs with signKey. Checked JCA
			// exceptions are rethrown as RuntimeException because this method declares none.
			public byte[] signByRsaSha1(byte[] data, String container, int keyType) {
				try {
					Signature s = Signature.getInstance("SHA1withRSA");
					s.initSign(signKey);
					s.update(data);
					return s.sign();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			// Decrypts the wrapped content key with decryptKey using PKCS#1 v1.5 padding, whatever
			// container or keyType is passed.
			public byte[] priKeyDecryptByRsa(String container, int keyType, byte[] encryptedKey) {
				try {
					Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					c.init(Cipher.DECRYPT_MODE, decryptKey);
					return c.doFinal(encryptedKey);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		KeyPair sender = TestCerts.rsaKeys();
		KeyPair receiver = TestCerts.rsaKeys();
		X509Certificate senderCert = TestCerts.rsaCert(sender, 1);
		X509Certificate receiverCert = TestCerts.rsaCert(receiver, 2);
		byte[] envelope = new PKCS7SignedAndEnvelopedData().encrypt(sender.getPrivate(), new Certificate[] { senderCert },
				null, data, receiverCert, receiverCert.getPublicKey());
		assertArrayEquals(data, new PKCS7SignedAndEnvelopedData().decrypt(envelope, receiverCert, receiver.getPrivate()));
		// encryptedContent is written under [0] IMPLICIT
		FastPkcs7 p7 = new FastPkcs7();
		assertTrue(p7.pkcs7Data(envelope));
		Item content = p7.getSignedAndEnvelopedData().getEncryptedContentInfo().getEncryptedContent();
		// offset minus tagsize is where the element header begins, so this is its tag byte; 0x80
		// is a context-specific primitive [0].
		assertEquals((byte) 0x80, envelope[content.offset - content.tagsize]);
		// A DER-encoded data ContentInfo, which is not an envelope.
		byte[] plainData = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(data)).getDEREncoded();
		assertThrows(SecurityException.class,
				() -> new PKCS7SignedAndEnvelopedData().decrypt(plainData, receiverCert, receiver.getPrivate()));

		KeyPair other = TestCerts.rsaKeys();
		// Another recipient's certificate and key do not match the envelope's recipient.
		assertThrows(CertificateNotMatchException.class, () -> new PKCS7SignedAndEnvelopedData().decrypt(envelope,
				TestCerts.rsaCert(other, 3), other.getPrivate()));
		// the signature is the last element of the envelope
		envelope[envelope.length - 1] ^= 1;
		Exception e = assertThrows(Exception.class,
				() -> new PKCS7SignedAndEnvelopedData().decrypt(envelope, receiverCert, receiver.getPrivate()));
		assertEquals("signer's Certificate is not right !", e.getMessage());
	}

	@Test
	public void encryptThenDecryptThroughSecurityModule() throws Exception {
		KeyPair sender = TestCerts.rsaKeys();
		KeyPair receiver = TestCerts.rsaKeys();
		X509Certificate receiverCert = TestCerts.rsaCert(receiver, 5);
		P11Interface module = module(sender.getPrivate(), receiver.getPrivate());
		// "1" and "container" are passed through to the module, which here ignores the container.
		byte[] envelope = new PKCS7SignedAndEnvelopedData().encrypt(module, "1", "container",
				new Certificate[] { TestCerts.rsaCert(sender, 4) }, null, data, receiverCert, receiverCert.getPublicKey());
		assertArrayEquals(data, new PKCS7SignedAndEnvelopedData().decrypt(envelope, receiverCert, module, "1", "container"));
	}
}
