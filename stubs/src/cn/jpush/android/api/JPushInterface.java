/*
 * Stand-in for the push service SDK (the SDK and its server can't be had here): called members
 * only. It gives the device a lasting id and keeps the alias and tags set for it on the device,
 * in the shared preferences "jpush" (keys "udid", "alias", "tags"); no push ever arrives.
 */
package cn.jpush.android.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class JPushInterface {
	private static final String PREFS = "jpush";
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		getUdid(context);
		if (debugMode) {
			Log.d("JPush", "init " + context.getPackageName());
		}
	}

	/** The device's id for the push service, made once and kept. */
	public static String getUdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/** A null alias or null tags leave the one already set as it is. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (alias != null) {
			editor.putString("alias", alias);
		}
		if (tags != null) {
			editor.putStringSet("tags", new LinkedHashSet<String>(tags));
		}
		editor.commit();
		if (callback != null) {
			callback.gotResult(0, prefs.getString("alias", null), prefs.getStringSet("tags", null));
		}
	}
}
