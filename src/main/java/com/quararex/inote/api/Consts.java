package com.quararex.inote.api;

import java.util.HashMap;
import java.util.Map;

public class Consts {

	/** The kinds of item that get a global id (Utils.makeGUID). */
	public enum Attr {
		NOTE, CATEGORY
	}

	/** MIME types for extensions that the platform's MimeTypeMap does not know. */
	public static final Map<String, String> nameAndMine = new HashMap<String, String>();
	static {
		nameAndMine.put("3gpp", "audio/3gpp");
	}

	/** The choices of the update-reminder interval in days, in the order of R.array.upgrade_time. */
	public static final int[] timeUpgradeListInt = { 1, 7, 30 };
}
