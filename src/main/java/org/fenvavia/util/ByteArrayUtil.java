package org.fenvavia.util;

/**
 * The device status layout under the names the callers use; see MathUtil.
 */
public class ByteArrayUtil {
	/**
	 * Little-endian, so the result differs from ByteUtil.int2bytes for the same value.
	 */
	public static byte[] intToByte(int value) {
		return MathUtil.intToByteArray(value);
	}

	public static int getFirstIntFromByteArray(byte[] b, int off) {
		return MathUtil.byte2int(b, off);
	}
}
