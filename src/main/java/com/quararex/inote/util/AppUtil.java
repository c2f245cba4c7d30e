/*
 * Answers questions about installed packages and about this app's own build, and runs the client
 * update check. A soft-referenced static list of user-installed packages backs getSDKVersion and
 * check, and is rebuilt by refresh whenever it is missing or has been reclaimed; checkSoftStatus
 * and getAppPackageInfo ask the package manager directly instead. initUserAgent builds a
 * slash-separated identity string from device and build data. startVersionCheck either
 * rebroadcasts an update already known to Inote or starts GetNewAppTask, which parses an XML reply
 * into static Inote fields and then downloads or broadcasts.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class AppUtil {

	/**
	 * Status codes returned by checkSoftStatus and check; both start from STATE_NO_INSTALL and
	 * only raise it.
	 */
	public static final int STATE_INSTALLED = 1;
	public static final int STATE_NO_INSTALL = 2;
	public static final int STATE_HAS_UPDATE = 3;

	/**
	 * The system may clear a soft reference under memory pressure, so readers test get() for null
	 * and call refresh before using the list.
	 */
	private static SoftReference<List<PackageInfo>> softRefappList;

	/**
	 * The constructor fills the shared static cache; an instance is needed only to call
	 * getSDKVersion, which is not static.
	 */
	public AppUtil(Context context) {
		refresh(context);
	}

	/**
	 * Takes a snapshot, so apps installed or updated later are not seen by getSDKVersion or check
	 * until the next refresh or until the reference is cleared.
	 */
	public static void refresh(Context context) {
		List<PackageInfo> appList = getAllApps(context);
		softRefappList = new SoftReference<List<PackageInfo>>(appList);
	}

	/**
	 * Returns the versionCode of the first cached user app whose package name matches ignoring
	 * case, or 0 when none does; system apps are filtered out by getAllApps, so they also give 0.
	 */
	public int getSDKVersion(Context context, String pkgname) {
		if (softRefappList == null || softRefappList.get() == null) {
			refresh(context);
		}
		List<PackageInfo> appList = softRefappList.get();
		int result = 0;
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);

			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = pinfo.versionCode;
				break;
			}
		}
		return result;
	}

	/**
	 * 得到手机上所有已安装的非系统app
	 * 
	 * @param context
	 * @return
	 */
	private static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();

		// 获取手机里所有已安装的应用信息
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {

			PackageInfo pak = paklist.get(i);

			// 得到所有非系统应用，即用户安装的app
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				apps.add(pak);
			}

		}
		return apps;
	}

	/**
	 * 判断 软件包是否已下载
	 * 
	 * @param filename
	 * @return
	 */
	public static boolean judgeFileExist(Context context, String filename) {

		boolean isExist = false;

		File file = IOUtil.getExternalFile("sdwoa/");

		if (!file.exists()) {
			// 文件夹不存在，则创建
			file.mkdir();
		}

		File[] files = file.listFiles();

		// listFiles returns null when the folder cannot be listed, and the guard then treats the
		// file as absent; subfolders are skipped and names are compared ignoring case.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			}

			if (files[i].getName().equalsIgnoreCase(filename)) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	/**
	 * 得到App的包信息
	 * 
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static PackageInfo getAppPackageInfo(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();

		PackageInfo packageInfo = null;

		try {
			// Flags 0 request no extra sections; an unknown package is caught and null is
			// returned, which checkSoftStatus reads as not installed.
			packageInfo = packageManager.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo;
	}

	/**
	 * 获取应用的版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = 0;

		try {
			versionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * 获取应用的版本名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;

		try {
			versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {

		}
		return versionName;
	}

	/**
	 * 获取应用的下载渠道
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppDownloadSource(Context context) {
		String downloadSource = null;

		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data; the resulting exception is
			// caught and null is returned.
			downloadSource = ai.metaData.getString("app_download_source");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return downloadSource;
	}

	/**
	 * 判断软件状态
	 * 
	 * @param context
	 * @param pkgName
	 * @param latestVersion
	 * @return
	 */
	public static int checkSoftStatus(Context context, String pkgName,
			String latestVersion) {
		int status = STATE_NO_INSTALL;

		PackageInfo packageInfo = getAppPackageInfo(context, pkgName);

		// Queries installed packages live, so unlike check this also counts system apps.
		if (packageInfo != null
				&& pkgName.equalsIgnoreCase(packageInfo.packageName)) {
			status = STATE_INSTALLED;

			try {
				// latestVersion must be a plain decimal integer: "12" against an installed 10
				// gives STATE_HAS_UPDATE, while "1.2" throws, is caught, and leaves
				// STATE_INSTALLED.
				int versionInt = Integer.parseInt(latestVersion);
				if (versionInt > packageInfo.versionCode) {
					status = STATE_HAS_UPDATE; // 有更新
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return status;
	}

	/**
	 * Gives the same outcome as checkSoftStatus, but reads the cached list of user apps instead of
	 * the package manager.
	 */
	public static int check(Context context, String pkgname,
			String latestVersion) {
		if (softRefappList == null || softRefappList.get() == null) {
			refresh(context);
		}
		int result = STATE_NO_INSTALL;
		List<PackageInfo> appList = softRefappList.get();
		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);

			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = AppUtil.STATE_INSTALLED;

				try {
					int versionInt = Integer.parseInt(latestVersion);
					if (versionInt > pinfo.versionCode) {
						result = AppUtil.STATE_HAS_UPDATE; // 有更新
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}

		return result;
	}

	/**
	 * 获取 网络下载某路径下最新的APK路径
	 * 
	 * @param context
	 * @return
	 */
	public static final String getAPKUpdate(Context context) {
		// Returns the archive for this app's package with the highest versionCode above the
		// installed one. tempVersion rises with each hit, so with installed 5 and files at 6 and 8
		// in either order, the path of the 8 is returned. Non-APK files give null info and are
		// skipped. Inote.newVersion is set as a side effect.
		File folder = IOUtil.getExternalFile("sdwoa/");
		String filePath = null;
		File[] fileArray = null;
		int tempVersion = getAppVersionCode(context);
		if (folder.exists()) {
			fileArray = folder.listFiles();
			for (File file : fileArray) {
				PackageManager pm = context.getPackageManager();
				PackageInfo pkInfo = pm.getPackageArchiveInfo(
						file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				if (pkInfo != null && pkInfo.versionCode > tempVersion) {
					if ("com.quararex.inote".equals(pkInfo.packageName)) {
						filePath = file.getAbsolutePath();
						tempVersion = pkInfo.versionCode;
						Inote.newVersion = pkInfo.versionName;
					}
				}
			}
		}
		return filePath;
	}

	/**
	 * 获取推荐应用包名
	 * 
	 * @param context
	 * @return
	 */
	public static String getRecommendAppPkgNames(Context context,
			SharedPreferences pref) {
		if (pref == null) {
			// Mode 0 opens the recommendation preferences file as private to this app.
			pref = context.getSharedPreferences(Constants.RECOMMEND_PREF_NAME,
					0);
		}

		String onlineGamePkgnames = pref.getString(
				Constants.KEY_RECOMMEND_APPPKG_NAMES, "");

		// String.split takes a regex, so the pipe must be escaped. An empty stored value splits to
		// one empty string, which passes the length check and leaves the result empty.
		String[] allAppPkgNames = onlineGamePkgnames
				.split(Constants.SEPARATOR_SHUGANG_RE);

		if (allAppPkgNames == null || allAppPkgNames.length == 0) {
			return null;
		}

		List<String> list = Arrays.asList(allAppPkgNames);

		// Matches are joined with colons in getInstalledPackages order, not stored order: stored
		// "a|b|c" with b then a installed gives "b:a".
		StringBuffer allRecommendPkgName = new StringBuffer();

		PackageManager pManager = context.getPackageManager();

		// 获取手机里所有已安装的应用信息
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);

			// 得到非系统应用，即用户安装的app
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				if (list.contains(pak.packageName)) {
					if (allRecommendPkgName.length() > 0)
						allRecommendPkgName
								.append(Constants.SEPARATOR_MAOHAO);
					allRecommendPkgName.append(pak.packageName);
				}

			}
		}

		return allRecommendPkgName.toString();
	}

	public static String initUserAgent() {
		String userAgent = null;
		// A non-empty Inote.userAgent is returned as is; a built string is only returned, not
		// stored, so every call made while that field is empty builds it again.
		if (Inote.userAgent == null || "".equals(Inote.userAgent)) {
			// ua的值（传递手机型号、系统、imei等信息）：
			// inote_mobile_android/版本号/imei/
			// 如果取不到imei，传mac地址

			// 取IMEI
			TelephonyManager tm = (TelephonyManager) Inote.instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The device ID is used first; if it is null or empty, the Wi-Fi MAC address takes its
			// place.
			String imei = tm.getDeviceId();

			// 如果取imei失败，取mac地址
			if (imei == null || "".equals(imei)) {
				WifiManager wifiman = (WifiManager) Inote.instance
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiman.getConnectionInfo();
				imei = wifiInfo.getMacAddress();
			}

			// 1.0版本号需要传具体的版本号
			String versionName = AppUtil.getAppVersionName(Inote.instance);

			// 渠道号（传渠道ID，如cmcc,uni...）
			String channelId = AppUtil.getAppDownloadSource(Inote.instance);

			// 系统版本
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9. ]");
			// Keeps only letters, digits, dots and spaces, so "4.4.2-r1" becomes "4.4.2r1" and
			// cannot add separators.
			String OSVersion = pattern.matcher(Build.VERSION.RELEASE)
					.replaceAll("");

			// 手机型号(Build.DEVICE not the same as Build.MODEL)
			// 需要url encode
			String device = null;
			try {
				// Encoding stops a model name from adding slashes or ampersands to the string; a
				// space becomes '+', so "Nexus 5" gives "Nexus+5".
				device = URLEncoder.encode(Build.MODEL, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Layout is prefix/version/id/channel=..&osVersion=..&device=..; a null part appears
			// as the text "null".
			userAgent = "inote_mobile_android/" + versionName + "/" + imei
					+ "/" + "channel=" + channelId + "&" + "osVersion="
					+ OSVersion + "&" + "device=" + device;
		} else {
			userAgent = Inote.userAgent;
		}

		return userAgent;
	}
	
	public static void startVersionCheck(Context context, boolean isShowTip, boolean isAutoDownLoad) {
		// When an update is already flagged and no download is wanted, only the update intent is
		// rebroadcast; otherwise a new task runs on each call.
		if (Inote.needUpdateApp && !isAutoDownLoad) {
			context.sendBroadcast(new Intent("com.sdo.note.app.update"));
		} else {
			new GetNewAppTask(context, isShowTip, isAutoDownLoad).execute();
		}
	}
	
	/**
	 * 用于检测客户端更新
	 */
	private static class GetNewAppTask extends UserTask<Void, Void, Boolean> {

		private Context mContext = null;

		private boolean isShowTip = false;// 是否显示版本检测tip信息

		/**
		 * Holds the last toast so showToast can cancel it before showing the next.
		 */
		private Toast mToast;

		private boolean isAutoDownLoad = false;// 检测完成后是否自动下载新版

		public GetNewAppTask(Context context, boolean isShowTip, boolean isAutoDownLoad) {
			this.mContext = context;
			this.isShowTip = isShowTip;
			this.isAutoDownLoad = isAutoDownLoad;
		}

		/**
		 * 向服务器查询新版本信息，有新版本时下载或发送更新广播
		 */
		@Override
		public Boolean doInBackground(Void... args) {
			// This return comes before the try, so its finally block does not run and
			// isLoadNewVersion is not cleared on this path.
			if (!Inote.isConnected()) {
				return false;
			}

			InputStream is = null;
			boolean needUpdate = false;
			String updateTextString = null;
			try {
				String appName = "maiku";
				// ".0" is added to the version name, so "2.1" is sent as "2.1.0".
				String url = "http://update.example/clientupdate.ashx?ClientType=android&CurrentVersion="
						+ AppUtil.getAppVersionName(mContext) + ".0";

				URL httpUrl = new URL(url);

				URLConnection uc = httpUrl.openConnection();

				HttpURLConnection connection = (HttpURLConnection) uc;

				// A status other than 200 skips parsing yet still returns true, so onPostExecute
				// may show the not-found tip.
				if (connection.getResponseCode() == 200) {// 通信建立正常
					is = connection.getInputStream();// 获取流数据
					XmlPullParser parser = Xml.newPullParser(); // 获取一个Pull解析器
					parser.setInput(is, "UTF-8"); // 设置 xml数据的编码为UTF-8
					int eventType = parser.getEventType();

					// Marks the span inside a Note element, so only text there is kept; if there
					// are several text events, the last one wins.
					boolean isNoteTag = false;
					while (eventType != XmlPullParser.END_DOCUMENT) { // 直到文档结束
						switch (eventType) {

						case XmlPullParser.START_TAG: // 开始标签
							// NeedUpdate counts only for the exact text "true"; FileUrl and
							// CurrentVersion write their value attributes to Inote even when no
							// update is needed.
							if ("UpdateResult".equals(parser.getName())) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String name = parser.getAttributeName(i);
									if ("NeedUpdate".equals(name)) {
										needUpdate = "true".equals(parser
												.getAttributeValue(i));
									}
								}
							} else if ("FileUrl".equals(parser.getName())) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String name = parser.getAttributeName(i);
									if ("value".equals(name)) {
										// 新版Apk的下载地址。
										Inote.needUpdateAppURL = parser
												.getAttributeValue(i);
									}
								}
							} else if ("CurrentVersion".equals(parser.getName())) {
								int count = parser.getAttributeCount();
								for (int i = 0; i < count; i++) {
									String name = parser.getAttributeName(i);
									if ("value".equals(name)) {
										// 返回新版本的版本号
										Inote.newVersion = parser
												.getAttributeValue(i);
									}
								}
							} else if ("Note".equals(parser.getName())) {
								isNoteTag = true;
							}
							break;
						case XmlPullParser.END_TAG: // 当事件等于结束标签时
							if ("Note".equals(parser.getName())) {
								isNoteTag = false;
							}
							break;
						case XmlPullParser.TEXT:
							if (isNoteTag) {
								// 返回版本说明信息
								updateTextString = parser.getText();
							}
							break;
						}
						eventType = parser.next(); // 继续获取下一个事件
					}
					if (needUpdate) {
						// The file name is the fixed prefix plus Inote.newVersion: version "2.3"
						// gives prefix + "2.3.apk", and "null" appears in the name if no
						// CurrentVersion tag came.
						String fileName = appName + Inote.newVersion + ".apk";
						String path = "maiku/cache/.file/update/" + fileName;
						File file = IOUtil.getExternalFile(path);
						// A stale file at the target path is deleted, and Inote.appPath records
						// where the new file goes.
						if (file.exists()) {
							file.delete();
						}
						Inote.appPath = file.getPath();
						Inote.updateTextString = updateTextString;
						// commit writes synchronously, which is acceptable here because this runs
						// off the UI thread.
						PreferenceManager.getDefaultSharedPreferences(mContext)
								.edit()
								.putString("update_text_string",
										Inote.updateTextString).commit();
						// The sticky broadcast in the else branch lets receivers registered later
						// still get the last update intent.
						if(isAutoDownLoad) {
							//新版本下载成功后，自动触发安装过程
							SoftWare soft = new SoftWare();
							MaikuDownloader.download("999", soft, mContext, false);
						} else {
							//只检查，不自动下载
							mContext.sendStickyBroadcast(new Intent(
									"com.sdo.note.app.update"));
						}
						// Once this is true, later calls to startVersionCheck without
						// auto-download only rebroadcast, and onPostExecute no longer shows the
						// not-found tip.
						Inote.needUpdateApp = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs on every exit from the try, including the false return in the catch.
				Inote.isLoadNewVersion = false;
			}
			return true;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The offline toast appears only for interactive checks; doInBackground then returns
			// false, so no second toast follows.
			if (!Inote.isConnected() && isShowTip && !isAutoDownLoad) {
				showToast(mContext.getString(R.string.connection_error));
			}
		}

		/**
		 * 未发现新版本时提示用户
		 */
		@Override
		public void onPostExecute(Boolean result) {
			// The tip shows only when the request succeeded, no update is flagged in the static
			// state, and the user asked for feedback.
			if (result && !Inote.needUpdateApp && isShowTip && !isAutoDownLoad) {
				showToast(mContext
						.getString(R.string.new_version_not_found_tip));
			}
		}

		public void showToast(String str) {
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
			mToast.show();
		}
	}
}
