/*
 * Holds the process-wide state of the app and starts syncing, push, sharing and update checks.
 * onCreate installs the crash handler, starts the JPush library, registers a screen-off receiver
 * and a resync receiver, builds the pending intent for AutoSyncService, schedules the repeating
 * background-sync alarm and starts the handler's hourly update check. Each sync entry point checks
 * the cached user and the network. It then either starts MaiKuSyncService with flag extras or
 * broadcasts a "servie_end" sync event so listeners stop waiting. The static user is loaded lazily
 * from Setting, and setUser writes to both. Toasts pass through the handler, so a new one cancels
 * the one still showing.
 */
package com.quararex.inote;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.control.CrashHandler;
import com.quararex.inote.galley.StatisticsInfo;
import com.quararex.inote.galley.StorageInfo;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.User;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.NetWorkUtil;
import com.quararex.inote.util.Setting;
import com.quararex.inote.util.StringUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Inote extends Application {

	public boolean isInitCamera = false;

	public static int userType = -1;

	/**
	 * A single thread runs submitted tasks one at a time, in the order they are submitted.
	 */
	public static ExecutorService executorService = Executors
			.newFixedThreadPool(1);

	public static boolean needUpdateApp = false;
	public static String newVersion;
	public static String appPath;
	public static String updateTextString;
	public static String needUpdateAppURL;
	public static boolean needreshowUpdateAppAlert = false;
	public static boolean isLoadNewVersion = false;
	public static String clientVesion;

	public static long selectCategoryID = 0;
	public static long selectCacheCategoryID = 0;

	public static String shareNoteUrl = null;

	public static Inote instance;
	public static String userAgent;

	/**
	 * These are static but reached through instance accessors, so every caller shares one value
	 * and each setter call replaces it.
	 */
	private static StatisticsInfo statisticsInfo;

	private static StorageInfo storageInfo;

	public StatisticsInfo getStatisticsInfo() {
		return statisticsInfo;
	}

	public void setStatisticsInfo(StatisticsInfo statisticsInfo) {
		Inote.statisticsInfo = statisticsInfo;
	}

	public StorageInfo getStorageInfo() {
		return storageInfo;
	}

	public void setStorageInfo(StorageInfo storageInfo) {
		Inote.storageInfo = storageInfo;
	}

	/**
	 * Built once in onCreate and reused, so extras put on it by startSyncByAction stay on it;
	 * stopSync stops the service through this same intent.
	 */
	private Intent syncIntent;

	private PendingIntent mAlarmSender;

	private BroadcastReceiver screenLockReceiver;

	private BroadcastReceiver reSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startReSync();
		}
	};

	public static IWXAPI mWXAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed first, so failures in the rest of onCreate already reach the crash handler.
		CrashHandler mCH = CrashHandler.getInstance();
		mCH.init(this);
		userType = -1;
		// Must be set before the static helpers below run: isConnected, getUserID and
		// startBgSyncAlarmService all go through instance.
		instance = this;
		clientVesion = AppUtil.getAppVersionName(this);

		// Catching Throwable means a failed push init only shows a toast, and startup continues
		// without push.
		try {
			JPushInterface.setDebugMode(BuildConfig.DEBUG);
			JPushInterface.init(this);
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.jpush_init_fail, Toast.LENGTH_SHORT).show();
		}

        IOUtil.makeNomediaFile("maiku/");

        syncIntent = new Intent("android.intent.action.SYNC", null, this, MaiKuSyncService.class);

		// On screen-off, AutoSyncService.needLock is set so that service can lock the UI.
		screenLockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AutoSyncService.needLock = true;
			}
		};
		registerReceiver(screenLockReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));

		registerReceiver(reSyncReceiver, new IntentFilter("com.sdo.note.resync"));
		
		CookieSyncManager.createInstance(this);
		
		// Request code 0 and flags 0 give the same PendingIntent that stopBgSyncAlarmService later
		// cancels.
		if (this.mAlarmSender == null) {
			mAlarmSender = PendingIntent.getService(getApplicationContext(), 0,
					new Intent(getApplicationContext(), AutoSyncService.class), 0);
		}

		mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		mWXAPI.registerApp("YOUR_WX_APP_ID");

        startBgSyncAlarmService();
        // Message 2 runs the first update check, and the handler then repeats it every hour.
        handler.sendEmptyMessage(2);
	}

    @Override
    public void onTerminate() {
        unregisterReceiver(screenLockReceiver);
        unregisterReceiver(reSyncReceiver);
        super.onTerminate();
    }

	/**
	 * Any exception, such as instance still being null, makes this return true, so callers go on
	 * as if online.
	 */
	public static boolean isConnected() {
        try {
            ConnectivityManager cManager = (ConnectivityManager) instance
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cManager.getActiveNetworkInfo() != null
                    && cManager.getActiveNetworkInfo().isAvailable();
        } catch (Exception e) {
            return true;
        }
	}

	private static User user;

	/**
	 * An offline user is cached but does not count as logged in.
	 */
	public static boolean isLogin() {
		return user != null && !user.isOffLineUser(); 
	}

	/**
	 * A serverSyncLastTime of 0 starts a plain sync; any other value is passed with the
	 * isByServceAuto flag. When isCanSync refuses, the end broadcast is sent instead.
	 */
	public void startSyncByAutoService(long serverSyncLastTime) {
		if (user == null || user.isOffLineUser()) {
			return;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean canSync = isCanSync(prefs);
		if (canSync) {
			Intent intent = new Intent(this, MaiKuSyncService.class);
			if (serverSyncLastTime != 0) {
				intent.putExtra("isByServceAuto", true);
				intent.putExtra("serverSyncLastTime", serverSyncLastTime);
			}
			startService(intent);
		} else {
			syncLocalFinish();
		}
	}

	/**
	 * The widget reloads first in every case. Offline users get a rotating tip instead. When sync
	 * is allowed but isConnected is false, nothing starts and no end broadcast is sent.
	 */
	public void startSyncByNormalAuto() {
		sendBroadcast(new Intent("com.sdo.note.widget_reload"));
		
		if (user == null || user.isOffLineUser()) {
			showLocalUserADTip();
			return;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean canSync = isCanSync(prefs);
		if (canSync) {
			if (isConnected()) {
				Intent intent = new Intent(this, MaiKuSyncService.class);
				intent.putExtra("isByNormalAuto", true);
				startService(intent);
			}
		} else {
			syncLocalFinish();
		}
	}
	
	/**
	 * Skips the user, wifi and connectivity checks and always starts the service with both flags.
	 */
	public void startReSync() {
	    sendBroadcast(new Intent("com.sdo.note.widget_reload"));
	    Intent intent =new Intent(this, MaiKuSyncService.class);
	    intent.putExtra("isByAction", true);
	    intent.putExtra("isResync", true);
        startService(intent);
	}

	/**
	 * With no network it shows an error toast. With no online user it opens the login screen. In
	 * both cases it sends the end broadcast so the UI stops waiting.
	 */
	public void startSyncByAction() {
		if (!isConnected()) {
			showToast(getString(R.string.connection_error));
			syncLocalFinish();
		} else if (user == null || user.isOffLineUser()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(getApplicationContext(),
					LoginNewOAActivity.class);
			getApplicationContext().startActivity(intent);
			syncLocalFinish();
			Toast.makeText(getBaseContext(), R.string.unlogin_sync,
					Toast.LENGTH_LONG).show();
		} else {
			syncIntent.putExtra("isByAction", true);
			startService(syncIntent);
		}
	}
	/**
	 * Wi-Fi connected always allows sync. Otherwise the per-user key decides. For example, with
	 * user "42", no Wi-Fi and no stored "wifi_sync_only_prefix42", the default of true gives
	 * false. With that key set to false, sync needs a connected mobile network.
	 */
	private boolean isCanSync(SharedPreferences prefs) {
		boolean canSync = true;
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWifi = (manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected());
		if (!isWifi) {
			// Per-user preference: sync only over wifi (defaults to true)
			String kSync = "wifi_sync_only_prefix"
					+ getUserID();
			boolean wifiOnly = prefs.getBoolean(kSync, true);
			if (wifiOnly) {
				canSync = false;
			} else {
				NetworkInfo mobileInfo = manager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo == null || !mobileInfo.isConnected()) {
					canSync = false;
				}
			}
		}
		return canSync;
	}
	/**
	 * The total note count picks one of three tips: 7 notes gives 7 % 3 = 1, so the second tip is
	 * shown.
	 */
	private void showLocalUserADTip() {
		int count = MaiKuStorageV2.getNoteTotalCount();
		int tip_num = count % 3;
		switch (tip_num) {
		case 0:
			showToast(getString(R.string.local_user_tip_one));
			break;
		case 1:
			showToast(getString(R.string.local_user_tip_two));
			break;
		case 2:
			showToast(getString(R.string.local_user_tip_three));
			break;
		}
		syncLocalFinish();
	}
	/**
	 * Listeners on "com.sdo.note.sync" read key "servie_end" to treat the sync as finished.
	 */
	private void syncLocalFinish() {
		Intent i = new Intent("com.sdo.note.sync");
		i.putExtra("key", "servie_end");
		sendBroadcast(i);
	}

	public void stopSync() {
		stopService(syncIntent);
	}

	/**
	 * Sync stops before the user is cleared, so no running sync keeps working for a user who has
	 * logged out.
	 */
	public void loginOut() {
		stopSync();
		setUser(null);
		Intent i = new Intent("com.sdo.note.loginout");
		sendBroadcast(i);
        WelcomeActivity.show(getApplicationContext());
	}

	/**
	 * Passing null clears both the stored and the cached user, which is how loginOut ends the
	 * session.
	 */
	public void setUser(User user) {
		Setting.setUser(this, user);
		Inote.user = user;
	}

	/**
	 * A flag of 0 sends to a chat session and any other value to the timeline. The placeholders in
	 * the URL template are replaced with the current user id and the note's rid.
	 */
	public static void shareNoteToWX(int flag, Note note) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://notes.example/u/userid/n/noteid"
				.replace("userid", Inote.getUserID())
				.replace("noteid", note.getRid());
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = note.getTitle();
		msg.description = note.getSummary();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		mWXAPI.sendReq(req);
	}

	/**
	 * Loads from Setting only while the cache is null, so after logout each call reads the stored
	 * value again.
	 */
	public static User getUser_2() {
		if (user == null) {
			user = Setting.getUser(instance);
		}
		return user;
	}
	public static String getUserToken() {
		return getUser_2().getToken();
	}
	public static String getUserID() {
		return getUser_2().getUserId();
	}

	/**
	 * Does nothing when the file is null or missing. A zero-length file shows a fixed message.
	 * Otherwise the MIME type comes from the extension and a viewer activity is started.
	 */
	public void openAttachFile(final File file, final Context context,
			long note_id) {
		if (file != null && file.exists()) {
			if (file.length() == 0) {
				showToast("\u65e0\u6cd5\u6253\u5f00\u7a7a\u6587\u4ef6");
			} else {
				Uri uri = Uri.fromFile(file);
				String mime;
				String fileName = file.getName();
				// The extension is the text after the last dot: "a.tar.gz" gives "gz", and
				// "readme" gives "".
				int beginIndex = fileName.lastIndexOf(".");
				String extension = "";
				if (beginIndex == -1) {
					extension = "";
				} else {
					extension = fileName.substring(beginIndex + 1);
				}
				// Only the exact lowercase "3gpp" is looked up in Consts.nameAndMine; "3GPP" is
				// lowercased and goes to MimeTypeMap.
				if (!"3gpp".equals(extension)) {
					mime = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension.toLowerCase());
				} else {
					mime = Consts.nameAndMine.get(extension.toLowerCase());
				}
				if (StringUtil.hasText(mime)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Images go to the app's own VIEW_INOTE action, carrying the note id so the
					// viewer knows which note the image belongs to.
					if (mime.startsWith("image/")) {
						intent.setAction("android.intent.action.VIEW_INOTE");
						intent.putExtra("noteID", note_id);
					}
					intent.setDataAndType(uri, mime);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// A missing handler activity is caught and reported as an unsupported file
					// rather than a crash.
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						showToast(Inote.this.getString(
								R.string.alert_not_support_file));
					}
				} else {
					showToast(Inote.this.getString(
							R.string.alert_not_support_file));
				}
			}
		}
	}

	/**
	 * The last toast is kept so the next message cancels it instead of queueing behind it.
	 */
	private Toast mToast;

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(getBaseContext(), msg.getData()
						.getString("msg"), Toast.LENGTH_LONG);
				mToast.show();
				break;
			case 2:
				// Check for an app update, then again every hour
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String apkPath = AppUtil
							.getAPKUpdate(getApplicationContext());
					if (apkPath == null
							&& NetWorkUtil
									.isNetworkAvailable(getApplicationContext()) == 0) {
						AppUtil.startVersionCheck(getApplicationContext(), true,
								true);
					}
				}
				sendEmptyMessageDelayed(2, 3600 * 1000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posts to the handler, so the toast is always shown on the handler's thread, whatever thread
	 * calls this.
	 */
	public void showToast(String str) {
		Message msg = new Message();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("msg", str);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * The stored value is in minutes per user. Missing (-1) means 60, so 60 × 60 × 1000 =
	 * 3,600,000 ms. A value of 0 schedules nothing. The first alarm fires at once.
	 */
	private void startBgSyncAlarmService() {
		final long firstTime = SystemClock.elapsedRealtime();

		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Inote.instance);
		String key = "background_sync_time" + getUserID();
		int time = prefs.getInt(key, -1);
		if (time != 0) {
			if (time == -1) {
				time = 60;
			}
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, time
					* 60 * 1000, mAlarmSender);
		}
	}
	
	public void stopBgSyncAlarmService() {
		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
	}
	
	/**
	 * Cancels the old alarm before scheduling again, so a changed interval preference takes
	 * effect.
	 */
	public void resetBgSyncAlarmService() {
		stopBgSyncAlarmService();
		startBgSyncAlarmService();
	}
}
