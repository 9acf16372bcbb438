package org.fenvavia.sm4soft.util;

public class ByteUtil {
	public static byte[] catbytes(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * 4 bytes big-endian: the high byte at index 0, the low byte at index 3.
	 */
	public static byte[] int2bytes(int num) {
		return new byte[] { (byte) (num >>> 24), (byte) (num >>> 16), (byte) (num >>> 8), (byte) num };
	}
}
