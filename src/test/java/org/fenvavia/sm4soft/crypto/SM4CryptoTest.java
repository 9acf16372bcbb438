/*
 * Tests SM4Crypto in ECB and CBC with one 16-byte key and IV. It covers a known-answer vector
 * whose plaintext is the key itself, chaining of equal blocks, and PKCS#5 padding round trips. It
 * also checks the ParameterException for a bad key length, an unknown mode, a missing IV and bad
 * padding.
 */
package org.fenvavia.sm4soft.crypto;

import static org.junit.Assert.*;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM4CryptoTest {
	private final SM4Crypto sm4 = new SM4Crypto();
	private final byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
	private final byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");

	@Test
	public void standardVectorInEcb() throws Exception {
		byte[] cipher = sm4.encrypt(SM4Crypto.ECB, key, null, key);
		assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), cipher);
		assertArrayEquals(key, sm4.decrypt(SM4Crypto.ECB, key, null, cipher));
	}

	@Test
	public void cbcChainsBlocks() throws Exception {
		byte[] plain = new byte[32];
		System.arraycopy(key, 0, plain, 0, 16);
		System.arraycopy(key, 0, plain, 16, 16);
		byte[] cipher = sm4.encrypt(SM4Crypto.CBC, key, iv, plain);
		// Two equal plaintext blocks must encrypt to different blocks, since CBC feeds each
		// ciphertext block into the next.
		assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOf(cipher, 16), java.util.Arrays.copyOfRange(cipher, 16, 32)));
		assertArrayEquals(plain, sm4.decrypt(SM4Crypto.CBC, key, iv, cipher));
	}

	@Test
	public void pkcs5RoundTripsInBothModes() throws Exception {
		byte[] plain = "twenty bytes of data".getBytes();
		byte[] ecb = sm4.encrypt_pkcs5(SM4Crypto.ECB, key, null, plain);
		// 20 bytes get 12 bytes of padding, giving 32.
		assertEquals(32, ecb.length);
		assertArrayEquals(plain, sm4.decrypt_pkcs5(SM4Crypto.ECB, key, null, ecb));
		byte[] block = sm4.encrypt_pkcs5(SM4Crypto.CBC, key, iv, key);
		// A full 16-byte block still gets a whole padding block, giving 32 in all.
		assertEquals(32, block.length);
		assertArrayEquals(key, sm4.decrypt_pkcs5(SM4Crypto.CBC, key, iv, block));
	}

	@Test
	public void badParametersAndPaddingThrow() throws Exception {
		// A 15-byte key, mode 3, and CBC without an IV each throw.
		assertThrows(ParameterException.class, () -> sm4.encrypt(SM4Crypto.ECB, new byte[15], null, key));
		assertThrows(ParameterException.class, () -> sm4.encrypt(3, key, null, key));
		assertThrows(ParameterException.class, () -> sm4.decrypt(SM4Crypto.CBC, key, null, key));
		// a block whose plain text ends in 0x00 is no PKCS#5 padding
		byte[] cipher = sm4.encrypt(SM4Crypto.ECB, key, null, new byte[16]);
		// Decryption yields 16 zero bytes, and a last byte of 0 is not a valid pad count.
		assertThrows(ParameterException.class, () -> sm4.decrypt_pkcs5(SM4Crypto.ECB, key, null, cipher));
	}
}
