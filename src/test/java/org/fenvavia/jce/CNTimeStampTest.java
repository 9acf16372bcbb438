package org.fenvavia.jce;

import static org.junit.Assert.*;

import com.quatetix.device.local.WrapCard;

import java.util.Date;

import org.fenvavia.TestCerts;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.SignedData;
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
		hash = wrapCard.sm3("signed document".getBytes(), null, null);
	}

	private byte[] response(X509CertificateStructure cert, boolean fromRequest) throws Exception {
		CNTimeStamp ts = new CNTimeStamp(new X509CertificateStructure[] { cert });
		if (fromRequest) {
			ts.updateRequest(new CNTimeStamp().createRequest(hash, true));
		} else {
			ts.update(hash);
		}
		return ts.getEncoded(kp.getPrivateKey(), true);
	}

	private X509CertificateStructure cert(long validFor) throws Exception {
		return TestCerts.sm2Cert(kp, 0x1234, new Date(System.currentTimeMillis() + validFor));
	}

	@Test
	public void requestResponseParsesAndVerifies() throws Exception {
		X509CertificateStructure cert = cert(TestCerts.DAY);
		CNTimeStamp parsed = new CNTimeStamp(response(cert, true));
		assertArrayEquals(hash, parsed.getOriginalHashByte());
		assertEquals("1234", parsed.getSerialNumber());
		assertEquals("1.2.156.10197.1.401", parsed.getDigestAlgorithm());
		assertEquals(cert, parsed.getCertificates()[0]);
		assertEquals(cert, parsed.getSigningCertificate());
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
		byte[][] parts = GetP7InfoUtil.getAttributeSignValueAndCert(resp);
		assertArrayEquals(cert.getEncoded(), parts[0]);
		assertArrayEquals(wrapCard.sm3(parts[4], null, null), parts[3]);
		// the attributes re-encoded as a SET are what the signature covers
		assertTrue(wrapCard.vefiySM3WithSM2Sign(parts[2], cert, parts[1]));

		String[] attrs = GetP7InfoUtil.getAttrsFromP7(resp);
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
		DerUtil.computeOffset(resp, it, 0, 0);
		int p = it.offset;
		DerUtil.computeOffset(resp, it, 0, p);
		DerUtil.computeOffset(resp, it, 0, it.offset + it.length);
		SignedData sd = new SignedData(resp, it);
		assertEquals(1, sd.getVersion());
		assertEquals(1, sd.getSignerInfos().size());
		assertEquals(1, sd.getCertificates().size());
		assertArrayEquals(cert.getEncoded(), DerUtil.getItemDataAndTag(resp, (Item) sd.getCertificates().iterator().next()));
	}

	private static int indexOf(byte[] data, byte[] part) {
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
