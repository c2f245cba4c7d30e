package com.quararex.inote.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtil {

	/** The screen size in pixels, e.g. "720x1280", as the usage report sends it. */
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}
}
