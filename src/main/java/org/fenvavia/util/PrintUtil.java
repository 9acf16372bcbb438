package org.fenvavia.util;

public class PrintUtil {
	/**
	 * Prints the bytes in hex, 16 to a line, to standard output.
	 */
	public static void printWithHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02x", data[i] & 0xff));
			// The last byte always ends its line, so the output ends with a newline. Empty data
			// prints nothing.
			sb.append((i % 16 == 15 || i == data.length - 1) ? "\n" : " ");
		}
		System.out.print(sb);
	}
}
