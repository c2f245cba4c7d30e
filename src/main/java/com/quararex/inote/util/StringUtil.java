package com.quararex.inote.util;

import android.content.Context;
import android.text.format.Formatter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;

public class StringUtil {

	/** True when the text holds at least one character that is not white space. */
	public static boolean hasText(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes: the note checksum that the server also computes. */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A percentage without decimals, e.g. 25.4 gives "25". */
	public static String percentage(double value) {
		return String.format(Locale.US, "%.0f", value);
	}

	/** A byte count as the system shows it, e.g. "1.5 MB". */
	public static String formatSize(Context context, double size) {
		return Formatter.formatFileSize(context, (long) size);
	}

	public static String join(Collection<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/** The first length characters, followed by suffix when the text was cut. */
	public static String left(String str, int length, String suffix) {
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length) + suffix;
	}

	/** The text of an HTML fragment; line breaks (br, p, div) stay as "\n" when asked. */
	public static String removeHtmlTag(String html, boolean keepLineBreaks) {
		if (html == null) {
			return null;
		}
		Document doc = Jsoup.parse(html);
		if (!keepLineBreaks) {
			return doc.text();
		}
		doc.select("br").after("\n");
		doc.select("p, div").before("\n");
		return doc.wholeText().trim();
	}
}
