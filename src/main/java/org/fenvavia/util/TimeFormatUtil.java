package org.fenvavia.util;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeFormatUtil {
	/**
	 * @param time the content of an ASN.1 GeneralizedTime, yyyyMMddHHmmssZ in UTC
	 * @param pattern the SimpleDateFormat pattern of the result
	 * @return the same instant formatted with pattern in the default time zone
	 */
	public static String convertTimeFormat(byte[] time, String pattern) throws ParseException {
		// Only the whole-second form with a literal Z parses; fractions or offsets throw
		// ParseException.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The result uses the default time zone, so it differs from machine to machine.
		return new SimpleDateFormat(pattern).format(utc.parse(new String(time, StandardCharsets.US_ASCII)));
	}
}
