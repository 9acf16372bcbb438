/*
 * Encodes with the basic encoder, which gives one line with no breaks. Decodes with the MIME
 * decoder, which skips line separators and any other characters outside the Base64 alphabet.
 */
package org.fenvavia.util.encoders;

/**
 * Base64 as the project calls it; java.util.Base64 does the work.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static String encode_str(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
