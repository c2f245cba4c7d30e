package com.quararex.inote.util;

import com.quararex.inote.api.Consts;

import java.util.Locale;
import java.util.UUID;

public class Utils {

	/**
	 * A new global id for a note or a category, made on this device: the kind followed by a random
	 * UUID, e.g. "note-0f8fad5b-d9cb-469f-a165-70867728950e". The server keeps it as given.
	 */
	public static String makeGUID(Consts.Attr type) {
		return type.name().toLowerCase(Locale.US) + "-" + UUID.randomUUID();
	}
}
