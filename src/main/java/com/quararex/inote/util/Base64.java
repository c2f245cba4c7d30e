package com.quararex.inote.util;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) through android.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** Line breaks and spaces in the text are skipped; a malformed text throws IllegalArgumentException. */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
