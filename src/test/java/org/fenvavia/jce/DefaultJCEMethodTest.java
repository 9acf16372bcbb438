/*
 * Checks that DefaultJCEMethod's SM3 hash, with public key and id, equals WrapCard's. It also
 * checks that the external SM2 verify returns the text "0" for a matching signature and "1" once
 * one bit of the hash changes.
 */
package org.fenvavia.jce;

import static org.junit.Assert.*;

import com.quatetix.device.local.WrapCard;

import org.fenvavia.crypto.signers.SM2Signer;
import org.fenvavia.jce.valuebean.DeviceKeyPair;
import org.junit.Test;

public class DefaultJCEMethodTest {
	@Test
	public void hashesAsWrapCardAndVerifies() throws Exception {
		WrapCard wrapCard = new WrapCard();
		DefaultJCEMethod method = new DefaultJCEMethod();
		DeviceKeyPair kp = wrapCard.genSm2Keypair();
		byte[] id = "1234567812345678".getBytes();
		byte[] hash = method.sm3Hash("data".getBytes(), kp.getPublicKey(), id);
		assertArrayEquals(wrapCard.sm3("data".getBytes(), kp.getPublicKey(), id), hash);

		byte[] sign = new SM2Signer().sign(kp.getPrivateKey(), hash);
		assertEquals("0", new String(method.sm2ExternalVerify(0x101, hash, sign, kp.getPublicKey())));
		hash[0] ^= 1;
		assertEquals("1", new String(method.sm2ExternalVerify(0x101, hash, sign, kp.getPublicKey())));
	}
}
