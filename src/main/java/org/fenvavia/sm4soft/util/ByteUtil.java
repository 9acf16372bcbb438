package org.fenvavia.sm4soft.util;

public class ByteUtil {
	/**
	 * 4 bytes big-endian: the high byte at index 0, the low byte at index 3.
	 */
	public static byte[] int2bytes(int num) {
		// Big-endian, unlike MathUtil's device layout: 0x0201 gives 00 00 02 01.
		return new byte[] { (byte) (num >>> 24), (byte) (num >>> 16), (byte) (num >>> 8), (byte) num };
	}
}
