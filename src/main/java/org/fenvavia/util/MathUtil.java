package org.fenvavia.util;

/**
 * Device replies start with a 4-byte little-endian status; these read and write that layout.
 */
public class MathUtil {
	/**
	 * Reads 4 bytes little-endian from off, so 01 02 00 00 gives 0x0201.
	 */
	public static int byte2int(byte[] b, int off) {
		int num = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 0xff stops sign extension; without it, a byte of 0x80 or more would set
			// the higher bits.
			num |= (0xff & b[i + off]) << i * 8;
		}
		return num;
	}

	/**
	 * The inverse of byte2int: 4 bytes, low byte first.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// The cast keeps only the low 8 bits, so an arithmetic shift does no harm.
			b[i] = (byte) (value >> i * 8);
		}
		return b;
	}
}
