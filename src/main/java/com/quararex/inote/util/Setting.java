/*
 * Saves and reads the signed-in user in private "settings" preferences. A null user or an
 * incomplete record maps to an offline user with token "-1". Also keeps one per-install id and
 * picks a date format from the system clock setting.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quararex.inote.model.User;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class Setting {

	public static void setUser(Context context, User user) {
		SharedPreferences sp = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		if (user == null) {
			// These offline defaults read back through getUser as the same offline user.
			sp.edit().putString("token", "-1").putString("userId", User.OFFLINE_USER_ID)
					.putString("nickname", "experience")
					.commit();
		} else {
			sp.edit().putString("token", user.getToken())
					.putString("userId", user.getUserId())
					.putString("nickname", user.getNickName()).commit();
		}

	}

	public static User getUser(Context context) {

		SharedPreferences sp = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		// "sndaid" is never written by setUser; it only serves as a fallback id for records that
		// lack userId.
		String sndaid = sp.getString("sndaid", null);
		String userId = sp.getString("userId", null);
		String nickname = sp.getString("nickname", null);
		User user = new User();

		// For example, a stored token with no userId but an sndaid yields a user whose id is the
		// sndaid.
		if ((token == null) || ((userId == null) && (sndaid == null))) {
			user.setToken("-1");
			user.setUserId(User.OFFLINE_USER_ID);
			user.setNickName("experience");
		} else {
			if (userId != null) {
				user.setUserId(userId);
			} else {
				user.setUserId(sndaid);
			}
			user.setToken(token);
			user.setNickName(nickname);
		}

		return user;
	}

	public static String getUUID(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Generated once and kept in default preferences, not "settings"; stripping the hyphens
		// leaves 32 hex characters.
		String uuid = prefs.getString("UUID", null);
		if(uuid==null){
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
			prefs.edit().putString("UUID", uuid).commit();
		}
		return uuid;
	}

	/**
	 * 获取系统时间格式
	 */
	public static SimpleDateFormat getSystemDateFormat(Context c) {

		String timeFormat = android.provider.Settings.System.getString(
				c.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);

		// "12" gives hours KK (0–11) after the am/pm marker. Any other value, including null when
		// unset, gives 24-hour HH.
		if ("12".equals(timeFormat)) {

			return new SimpleDateFormat("yyyy-MM-dd aKK:mm");

		} else {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
	}
}
