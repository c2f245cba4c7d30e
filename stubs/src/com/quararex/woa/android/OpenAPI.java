/*
 * STAND-IN for the sign-in SDK's entry point (a sign-in service, not rebuilt): only the members
 * the app calls. It plays the sign-in service's account server (accounts kept in memory,
 * passwords checked, session ids issued) and the phone's side (the SIM's state and number, read
 * from TelephonyManager), so the app's login code runs without the real SDK or network.
 * A session id is "<account name in URL-safe Base64>.<random hex>": the app's passport server
 * (stubserver.StubServer, /service/mobileauthenticate?type=woav2) reads the account from it.
 */
package com.quararex.woa.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.quararex.woa.android.callback.MobileLoginCallBack;
import com.quararex.woa.android.callback.PwdLoginCallBack;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OpenAPI {
	/** An API was called before init. */
	private static final int ERR_NOT_INITIALIZED = -10801019;
	private static final int ERR_NETWORK = -10801003;
	/** The phone's number could not be read (no SIM ready, or no number on it). */
	private static final int ERR_MOBILE_REGISTER = -10256311;
	private static final int ERR_NO_ACCOUNT = -10332102;
	private static final int ERR_WRONG_PASSWORD = -10332103;

	private static final String TAG = "OpenAPI";
	private static final SecureRandom random = new SecureRandom();
	/** The account server's accounts: name to password; a phone account has no password. */
	private static final Map<String, String> accounts = new HashMap<String, String>();
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Registers an account on the account server, as its own sign-up page would. */
	public static synchronized void register(String account, String password) {
		accounts.put(account, password);
	}

	/**
	 * One-tap phone login: the phone's number identifies the account, which is registered on its
	 * first login. The callback gets 0 and a session id, or an error code.
	 */
	public static void mobileLogin(MobileLoginCallBack callBack, boolean showProgress,
			Context context, String extParam) {
		int code = check(context);
		String session = null;
		if (code == 0) {
			String number = phoneNumber(context);
			if (number == null) {
				code = ERR_MOBILE_REGISTER;
			} else {
				synchronized (OpenAPI.class) {
					if (!accounts.containsKey(number))
						accounts.put(number, null);
				}
				session = newSession(number);
			}
		}
		final int result = code;
		final String token = session;
		final MobileLoginCallBack cb = callBack;
		post(new Runnable() {
			public void run() {
				cb.callBack(result, statusText(result), token);
			}
		});
	}

	/** Password login of a registered account. The callback gets 0 and a session id, or an error code. */
	public static void pwdLogin(PwdLoginCallBack callBack, String username, String password,
			boolean remember, boolean showProgress, Activity activity, String extParam) {
		int code = check(activity);
		String session = null;
		if (code == 0) {
			String stored;
			boolean known;
			synchronized (OpenAPI.class) {
				known = accounts.containsKey(username);
				stored = accounts.get(username);
			}
			if (!known)
				code = ERR_NO_ACCOUNT;
			else if (stored == null || !stored.equals(password))
				code = ERR_WRONG_PASSWORD;
			else
				session = newSession(username);
		}
		final int result = code;
		final String token = session;
		final PwdLoginCallBack cb = callBack;
		post(new Runnable() {
			public void run() {
				cb.callBack(result, statusText(result), token);
			}
		});
	}

	/** The app reports how its own login with the session ended; the account server logs it. */
	public static void loginFeedBack(Context context, boolean success, int code, String accessToken) {
		Log.i(TAG, "login feedback: success=" + success + " code=" + code);
	}

	private static int check(Context context) {
		if (appContext == null)
			return ERR_NOT_INITIALIZED;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? 0 : ERR_NETWORK;
	}

	/** The number of the ready SIM, or null. */
	private static String phoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
				return null;
			String number = tm.getLine1Number();
			return number == null || number.length() == 0 ? null : number;
		} catch (SecurityException e) {
			return null;
		}
	}

	private static String newSession(String account) {
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		StringBuilder sb = new StringBuilder(Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)).append('.');
		for (byte b : nonce)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static String statusText(int code) {
		switch (code) {
		case 0:
			return "登录成功";
		case ERR_NOT_INITIALIZED:
			return "未授权的操作，如未初始化接口";
		case ERR_NETWORK:
			return "网络异常";
		case ERR_MOBILE_REGISTER:
			return "手机注册失败";
		case ERR_NO_ACCOUNT:
			return "账号不存在";
		case ERR_WRONG_PASSWORD:
			return "账号和密码不匹配";
		default:
			return "登录失败";
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
