package org.fenvavia.sm4soft.sm4;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SM4 block cipher (GB/T 32907) on one 16-byte block.
 */
public class SM4 {
	public byte[] processBlock(boolean forEncryption, byte[] key, byte[] block) {
		SM4Engine engine = new SM4Engine();
		// The key must be 16 bytes; SM4Engine refuses other lengths.
		engine.init(forEncryption, new KeyParameter(key));
		byte[] out = new byte[16];
		// Only the first 16 bytes of block are read, and a shorter block throws.
		engine.processBlock(block, 0, out, 0);
		return out;
	}
}
