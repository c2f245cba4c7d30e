/*
 * Stores user action records and uploads them to a reporting server in batches. reportData hands
 * the actions to a single-thread executor, where ReportRunnable saves each one through
 * MaiKuStorageV2 and then checks whether to send: a network must be available, and either the
 * caller is exiting or at least five actions are stored. Sending builds a JSON payload grouped by
 * action class, AES-encrypts it, puts the RSA-encrypted key in a header, gzips the cipher bytes
 * and posts them. A true result deletes the stored actions and a 403 code refreshes the RSA public
 * key. ReportDataTask is an AsyncTask with the same steps.
 */
package com.quararex.inote.api;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quararex.inote.Inote;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.util.AESHelper;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.NetWorkUtil;
import com.quararex.inote.util.RSACoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataReporter {

	/**
	 * Created on the first getInstance call and then shared.
	 */
	private static DataReporter mDR = null;
	private ExecutorService executorService;
	/**
	 * new Handler() binds to the constructing thread's Looper and throws if it has none, so the
	 * first getInstance call must come from a thread with a Looper, such as the main thread.
	 */
	private Handler mHandler = new Handler();
	private static final String DATA_REPORT_URL = "http://report.example/r";
	/**
	 * While false, reportData drops actions without storing them and returns false.
	 */
	private static boolean isReport = true;
	private static String machine = null;
	private static String product = null;

	/**
	 * Requires Inote.instance to be set. The device is identified by the telephony device ID, or
	 * the Wi-Fi MAC address when that ID is null or empty, and the result is sent as machine in
	 * every payload.
	 */
	private DataReporter() {
		TelephonyManager tManager = (TelephonyManager) Inote.instance
				.getSystemService(Context.TELEPHONY_SERVICE);
		machine = tManager.getDeviceId();
		if (machine == null || "".equals(machine)) {
			WifiManager wifi = (WifiManager) Inote.instance
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			machine = info.getMacAddress();
		}
		// A single worker runs reports one at a time in submission order, so the store and upload
		// steps of two reports never overlap.
		executorService = Executors.newFixedThreadPool(1);
		product = "mobile.android.mknote." + android.os.Build.DEVICE;
	}

	public static DataReporter getInstance() {
		if (mDR == null) {
			mDR = new DataReporter();
		}
		return mDR;
	}

	/**
	 * 上传用户操作数据
	 * @param isExit 是否退出应用后立刻上传数据
	 * @param params 用户行为对象数组（可为多个）
	 * @return 是否开启了上传功能
	 */
	public boolean reportData(boolean isExit, UserAction... params) {
		if (!isReport) {
			return false;
		} else {
			// True only means the work was queued; it says nothing about whether the upload later
			// succeeds.
			executorService.submit(new ReportRunnable(isExit, params));
			return true;
		}
	}

	/**
	 * Runs the same store-and-upload sequence as ReportRunnable, with the actions passed as
	 * execute varargs, but it also logs each failure, while ReportRunnable fails silently.
	 */
	private class ReportDataTask extends AsyncTask<UserAction, Integer, Integer> {
		private boolean isExit = false;

		public ReportDataTask(boolean isExit) {
			this.isExit = isExit;
		}

		@Override
		protected Integer doInBackground(UserAction... params) {
			for (int i = 0; i < params.length; i++) {
				UserAction action = params[i];
				if (action == null) {
					continue;
				}
				MaiKuStorageV2.addAction(action);
			}
			if (NetWorkUtil.isNetworkAvailable(Inote.instance) != -1) {
				Cursor cursor = MaiKuStorageV2.getActionsCursor();
				if (isExit || (cursor != null && cursor.getCount() >= 5)) {
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
						return null;
					}
				}
				String res = null;
				try{
					JSONArray usersJsonArray = new JSONArray();
					Cursor caCursor = MaiKuStorageV2.getActionClassCursor();
					if(caCursor !=null){
						while (caCursor.moveToNext()){
							int classId = caCursor.getInt(0);
							JSONObject jObject = new JSONObject(caCursor.getString(1));
							
							JSONArray actionsJsonArray = new JSONArray();
							
							Cursor actionsCursor = MaiKuStorageV2.getActionsByClassId(classId);
							if(actionsCursor !=null){
								while (actionsCursor.moveToNext()){
									JSONObject aJsonObject = new JSONObject();
									aJsonObject.put("name", actionsCursor.getString(0));
									aJsonObject.put("value", actionsCursor.getString(1));
									aJsonObject.put("time", actionsCursor.getString(2));
									actionsJsonArray.put(aJsonObject);
								}
								actionsCursor.close();
								jObject.put("actions", actionsJsonArray);
							}
							if(actionsJsonArray.length()>0){
								usersJsonArray.put(jObject);
							}
						}
						caCursor.close();
					}
					if(usersJsonArray.length() > 0){
						JSONObject jo = new JSONObject();
						jo.put("users", usersJsonArray);
						jo.put("machine", machine);
						jo.put("product", product);
						
						String password = "YOUR_AES_KEY_16B";
						//使用AES算法加密
						byte[] enContent = AESHelper.encryptToBytes(jo.toString(),password);
						//使用RSA算法加密密码
						String keyCode = RSACoder.getInstance().encodeData(password);
						HttpPost httppost = new HttpPost(DATA_REPORT_URL);
						httppost.setHeader("User-agent",AppUtil.initUserAgent());
						httppost.setHeader("mkey",keyCode);
						//使用GZIP压缩
						ByteArrayOutputStream os = new ByteArrayOutputStream();      
						GZIPOutputStream gos = new GZIPOutputStream(os);      
						gos.write(enContent);      
						gos.finish();
						gos.close();
						ByteArrayEntity bae = new ByteArrayEntity(os.toByteArray());
						bae.setContentType("application/json");
						bae.setContentEncoding("gzip");
						
						httppost.setEntity(bae);
						res = HttpManager.executeRequest(httppost);
					}
					
					if (res == null || "".equals(res)) {
						Log.e("maiku","上传数据失败Actions");
					}else{
						JSONObject jObject = new JSONObject(res);
						boolean result = jObject.getBoolean("result");
						if(result){
							MaiKuStorageV2.deteleActions();
						}
						else{
							int code = jObject.getInt("code");
							if(code == 403){
								//密钥不对，重新获取密钥
								RSACoder.reGetPubKey();
							}else{
								Log.e("maiku","上传数据失败Actions");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("maiku","上传数据失败Actions");
				}
			}
			return null;
		}
	}
	
	private class ReportRunnable implements Runnable {
		private List<UserAction> mList = null;
		private boolean isExit = false;
		/**
		 * Copies only the non-null actions when the report is submitted, so later changes to the
		 * caller's array don't reach the worker.
		 */
		public ReportRunnable(Boolean isExit, UserAction...params) {
			this.isExit = isExit;
			mList = new ArrayList<UserAction>();
			for (int i = 0; i < params.length; i++) {
				UserAction action = params[i];
				if (action == null) {
					continue;
				}
				mList.add(action);
			}
		}

		@Override
		public void run() {
			// The pool's one thread runs every report: it gets its Looper once.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			for (int i = 0; i < mList.size(); i++) {
				UserAction action = mList.get(i);
				if (action == null) {
					continue;
				}
				MaiKuStorageV2.addAction(action);
			}
			// A result of -1 is treated as no network; the actions just stored then wait for a
			// later report.
			if (NetWorkUtil.isNetworkAvailable(Inote.instance) != -1) {
				Cursor cursor = MaiKuStorageV2.getActionsCursor();
				// With isExit false and 3 stored actions the cursor is closed and the run returns,
				// leaving them for later; with 5 or more, or on exit, the upload goes ahead. A
				// null cursor with isExit false reaches neither return, so the upload is tried.
				if (isExit || (cursor != null && cursor.getCount() >= 5)) {
					if (cursor != null) {
						cursor.close();
					}
				} else {
					if (cursor != null) {
						cursor.close();
						return;
					}
				}
				String res = null;
				try{
					JSONArray usersJsonArray = new JSONArray();
					Cursor caCursor = MaiKuStorageV2.getActionClassCursor();
					if(caCursor !=null){
						// Each class row becomes one user object: column 1 is parsed as a JSON
						// object and given an actions array of name, value and time from that
						// class's rows; classes without actions are left out of users.
						while (caCursor.moveToNext()){
							int classId = caCursor.getInt(0);
							JSONObject jObject = new JSONObject(caCursor.getString(1));
							
							JSONArray actionsJsonArray = new JSONArray();
							
							Cursor actionsCursor = MaiKuStorageV2.getActionsByClassId(classId);
							if(actionsCursor !=null){
								while (actionsCursor.moveToNext()){
									JSONObject aJsonObject = new JSONObject();
									aJsonObject.put("name", actionsCursor.getString(0));
									aJsonObject.put("value", actionsCursor.getString(1));
									aJsonObject.put("time", actionsCursor.getString(2));
									actionsJsonArray.put(aJsonObject);
								}
								actionsCursor.close();
								jObject.put("actions", actionsJsonArray);
							}
							if(actionsJsonArray.length()>0){
								usersJsonArray.put(jObject);
							}
						}
						caCursor.close();
					}
					// When every class is empty nothing is sent, res stays null and nothing is
					// deleted.
					if(usersJsonArray.length() > 0){
						JSONObject jo = new JSONObject();
						jo.put("users", usersJsonArray);
						jo.put("machine", machine);
						jo.put("product", product);
						
						// The same symmetric key encrypts the body and, RSA-encrypted, travels in
						// the mkey header.
						String password = "YOUR_AES_KEY_16B";
						//使用AES算法加密
						byte[] enContent = AESHelper.encryptToBytes(jo.toString(),password);
						//使用RSA算法加密密码
						String keyCode = RSACoder.getInstance().encodeData(password);
						HttpPost httppost = new HttpPost(DATA_REPORT_URL);
						httppost.setHeader("User-agent",AppUtil.initUserAgent());
						httppost.setHeader("mkey",keyCode);
						//使用GZIP压缩
						ByteArrayOutputStream os = new ByteArrayOutputStream();      
						// Compression runs over the encrypted bytes; finish() has to come before
						// toByteArray() so that the gzip trailer is in the body.
						GZIPOutputStream gos = new GZIPOutputStream(os);      
						gos.write(enContent);      
						gos.finish();
						gos.close();
						ByteArrayEntity bae = new ByteArrayEntity(os.toByteArray());
						bae.setContentType("application/json");
						bae.setContentEncoding("gzip");
						
						httppost.setEntity(bae);
						res = HttpManager.executeRequest(httppost);
					}
					
					// Stored actions are deleted only when result is true; a 403 refreshes the RSA
					// key and keeps them, so the next report resends them, and any other code
					// keeps them too.
					if (res != null && !"".equals(res)) {
						JSONObject jObject = new JSONObject(res);
						boolean result = jObject.getBoolean("result");
						if(result){
							MaiKuStorageV2.deteleActions();
						}
						else{
							int code = jObject.getInt("code");
							if(code == 403){
								//密钥不对，重新获取密钥
								RSACoder.reGetPubKey();
							}
						}
					}
				} catch (Exception e) {
					// Any exception, including a class name or response that isn't valid JSON,
					// ends the run with the actions still stored.
					e.printStackTrace();
				}
			}
		}
	}

}
