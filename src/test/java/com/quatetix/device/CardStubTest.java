/*
 * Runs RSA signing through Card.getInstance(), and SM2 signing and encryption through
 * SM2Algorithm.getInstance(), using SM2 keys from WrapCard. Every reply is read as a 4-byte
 * little-endian status followed by a payload; payload asserts that the status is zero and strips
 * it. RSA results are compared byte for byte with the JDK. Each failure case checks the status or
 * verdict that the module reports.
 */
package com.quatetix.device;

import static org.junit.Assert.*;

import com.quatetix.device.local.Card;
import com.quatetix.device.local.WrapCard;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import org.fenvavia.TestCerts;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.fenvavia.sm2soft.SM2Algorithm;
import org.fenvavia.util.MathUtil;
import org.junit.Test;

/**
 * The card and the SM2 module as the card programs join them, through the stand-in in stubs/.
 */
public class CardStubTest {
	private static byte[] payload(byte[] reply) {
		assertEquals(0, MathUtil.byte2int(reply, 0));
		return Arrays.copyOfRange(reply, 4, reply.length);
	}

	@Test
	public void cardSignsAndVerifiesAsCardTest() throws Exception {
		KeyPair kp = TestCerts.rsaKeys();
		byte[] data = "1234".getBytes();
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
		Card card = Card.getInstance();
		// PKCS#1 v1.5 signing is deterministic, so the card's signature over the SHA-1 hash must
		// equal the JDK's SHA1withRSA over the data, byte for byte.
		byte[] sign = payload(card.externalSign(Card.RSA_SHA1, hash, kp.getPrivate().getEncoded()));
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initSign(kp.getPrivate());
		jdk.update(data);
		assertArrayEquals(jdk.sign(), sign);

		// RSA verify answers with status 0 and puts its verdict in the payload's first byte. The
		// verdict is 0 for a match and 1 once a bit of the signature has been flipped.
		assertEquals(0, payload(card.externalVerify(Card.RSA_SHA1, hash, sign, kp.getPublic().getEncoded()))[0]);
		sign[10] ^= 1;
		assertEquals(1, payload(card.externalVerify(Card.RSA_SHA1, hash, sign, kp.getPublic().getEncoded()))[0]);
		assertEquals(0, card.closeDevice());
	}

	@Test
	public void sm2ModuleSignsAndVerifies() throws Exception {
		Card sm2 = SM2Algorithm.getInstance();
		DeviceKeyPair kp = new WrapCard().genSm2Keypair();
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("data".getBytes());
		byte[] sign = payload(sm2.sm2ExternalSign(0x101, hash, kp.getPrivateKey()));
		assertEquals(64, sign.length);
		// Unlike RSA verify, SM2 verify reports its verdict in the status itself. Signing with a
		// null private key also yields a nonzero status.
		assertEquals(0, MathUtil.byte2int(sm2.sm2ExternalVerify(0x101, hash, sign, kp.getPublicKey()), 0));
		hash[0] ^= 1;
		assertNotEquals(0, MathUtil.byte2int(sm2.sm2ExternalVerify(0x101, hash, sign, kp.getPublicKey()), 0));
		assertNotEquals(0, MathUtil.byte2int(sm2.sm2ExternalSign(0x101, hash, null), 0));
	}

	@Test
	public void sm2ModuleDecryptsAndReportsFailures() throws Exception {
		Card sm2 = SM2Algorithm.getInstance();
		DeviceKeyPair kp = new WrapCard().genSm2Keypair();
		byte[] data = "data".getBytes();
		byte[] cipher = payload(sm2.sm2ExternalEncrypt(kp.getPublicKey(), data));
		assertArrayEquals(data, payload(sm2.sm2ExternalDecrypt(kp.getPrivateKey(), cipher)));
		// another key, and a cut cipher text that is no DER
		assertEquals(1, MathUtil.byte2int(sm2.sm2ExternalDecrypt(new WrapCard().genSm2Keypair().getPrivateKey(), cipher), 0));
		assertEquals(1, MathUtil.byte2int(sm2.sm2ExternalDecrypt(kp.getPrivateKey(), Arrays.copyOf(cipher, 10)), 0));
	}
}
