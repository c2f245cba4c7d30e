package com.quararex.inote.util;

import android.webkit.MimeTypeMap;

import com.quararex.inote.api.Consts;

import java.util.Locale;

/**
 * MIME types of attachment files. Unlike MimeTypeMap.getFileExtensionFromUrl, the extension is
 * found in any file name, also one with Chinese letters or spaces.
 */
public class MimeUtil {

	private static final MimeUtil singleton = new MimeUtil();

	public static MimeUtil getSingleton() {
		return singleton;
	}

	/** The text after the last dot of the last path part, or "" when there is none. */
	public static String getFileExtensionFromUrl(String url) {
		if (url == null) {
			return "";
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public String getMimeTypeFromExtension(String extension) {
		if (extension == null) {
			return null;
		}
		extension = extension.toLowerCase(Locale.US);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mime != null ? mime : Consts.nameAndMine.get(extension);
	}
}
