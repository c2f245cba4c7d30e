/*
 * Fetches the splash campaign list as a JSON array and, off the UI thread, writes the schedule
 * into SharedPreferences. Entries whose date window contains the current time store their time
 * ranges, user-split bounds, title and image URL. The image is downloaded only when its URL
 * differs from the stored splash_url. Entries outside their window reset every splash key to zero
 * or empty. Each entry writes the same keys, so the last entry processed decides what stays
 * stored.
 */
package com.quararex.inote.control;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动页数据更新，非UI线程执行
 * startDate Long 活动开始的时间戳
 * expireDate Long 活动结束的时间戳
 * timeRange Array 给出重复活动的时间范围
 * startTime Number 一天中开始的时间
 * expireTime Number 一天中结束的时间
 * userHash Object 提供用户分流的参数
 * mod Number 伪随机分流活动
 * min Integer 分流命中的最小值
 * max Integer 分流命中的最大值
 * link Object 活动页的信息
 * type : String 图片类型
 * href : String 图片URL
 * title : String 标题
 */
public class SplashLoaderRunnable implements Runnable  {
	private static String TAG = SplashLoaderRunnable.class.getSimpleName();

	private final String StartDate = "startDate";
	private final String ExpireDate = "expireDate";
	private final String StartTime = "startTime";
	private final String ExpireTime = "expireTime";
	private final String TimeRange = "timeRange";
	private final String Min = "min";
	private final String Max = "max";
	private final String Mod = "mod";
	private final String Type = "type";
	private final String Title = "title";
	private final String Href = "href";
	private final String UserHash = "userHash";
	private final String Link = "link";
	/**
	 * Connect and read timeouts for the image download, in milliseconds.
	 */
	private int CONNECTTIMEOUT = 30000;
	private int READTIMEOUT = 30000;
	/**
	 * Shared between run and imageLoader: any download failure resets it to empty, so an empty
	 * splash_url is stored and the next run retries the download.
	 */
	String newUri = "";
	
	private SharedPreferences mSharedPreferences;
	public SplashLoaderRunnable(SharedPreferences mSharedPreferences){
		this.mSharedPreferences = mSharedPreferences;
	}

	@Override
	public void run() {
		try {
			String splashDataString = MaiKuHttpApiV2.getSplashInfoData();
			if(!StringUtil.isEmpty(splashDataString)){
				JSONArray resJsonArray = new JSONArray(splashDataString);
				int size = resJsonArray.length();
				// A missing key or wrong type throws a JSONException that the outer catch logs,
				// which abandons this and all later entries.
				for(int i = 0; i < size; i++){
					JSONObject resJsonObject = resJsonArray.getJSONObject(i);
					long startDate = resJsonObject.getLong(StartDate);
					long expireDate = resJsonObject.getLong(ExpireDate);
					long nowDate = System.currentTimeMillis();
					// Both ends of the date window are inclusive, compared against the current
					// time in milliseconds.
					if(nowDate >=startDate && nowDate <= expireDate){
						JSONArray timeRangeJsonArray = resJsonObject.getJSONArray(TimeRange);
						JSONObject userHashJSONObject = resJsonObject.getJSONObject(UserHash);
						JSONObject linkJSONObject = resJsonObject.getJSONObject(Link);
						StringBuffer sBuffer = new StringBuffer();
						int timeSize = timeRangeJsonArray.length();
						for(int j = 0; j < timeSize; j++){
							JSONObject timeRangeJSONObject = timeRangeJsonArray.getJSONObject(j);
							int startTime = timeRangeJSONObject.getInt(StartTime);
							int expireTime = timeRangeJSONObject.getInt(ExpireTime);
							// Pairs are joined as start,expire with "-" between pairs; for example
							// {8,10} and {20,22} give "8,10-20,22", and an empty array gives "".
							sBuffer.append(startTime).append(",").append(expireTime);
							if(j < timeSize - 1){
								sBuffer.append("-");
							}
						}
						
						String type = linkJSONObject.getString(Type);
						newUri = linkJSONObject.getString(Href);
						String title = linkJSONObject.getString(Title);
						int mod = userHashJSONObject.getInt(Mod);
						int min = userHashJSONObject.getInt(Min);
						int max = userHashJSONObject.getInt(Max);
						
						boolean isDownload = true;
						String oldPath = mSharedPreferences.getString("splash_url", "");
						// Same URL as last time means the saved image file is reused; after a
						// failed download the stored URL is empty, so it never matches and the
						// download is retried.
						if(oldPath.equals(newUri)){
							isDownload = false;
						}
						// 从URL中加载图片
						if(isDownload){
							imageLoader(newUri, type);
						}
						
						// 保存到SP里
						SharedPreferences.Editor mEditor = mSharedPreferences.edit();
						mEditor.putLong("splash_start_date", startDate);
						mEditor.putLong("splash_expire_date", expireDate);
						mEditor.putInt("splash_max", max);
						mEditor.putInt("splash_min", min);
						mEditor.putInt("splash_mod", mod);
						mEditor.putString("splash_title", title);
						mEditor.putString("splash_time_range", sBuffer.toString());
						mEditor.putString("splash_url", newUri);
						mEditor.commit();
					}else{
						// Also runs for an expired entry after an active one, wiping what the
						// active entry saved.
						SharedPreferences.Editor mEditor = mSharedPreferences.edit();
						mEditor.putLong("splash_start_date", 0L);
						mEditor.putLong("splash_expire_date", 0L);
						mEditor.putInt("splash_max", 0);
						mEditor.putInt("splash_min", 0);
						mEditor.putInt("splash_mod", 0);
						mEditor.putString("splash_title", "");
						mEditor.putString("splash_time_range", "");
						mEditor.putString("splash_url", "");
						mEditor.commit();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	/**
	 * Downloads the image, decodes it and writes it to a temporary file, then copies it over the
	 * final splash file; on any failure it only clears newUri.
	 */
	private void imageLoader(String uri, String type){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTTIMEOUT);
			conn.setReadTimeout(READTIMEOUT);
			// Any status other than 200 counts as a failure and clears newUri.
			if (conn.getResponseCode() == 200) {
				File splashDirFile = IOUtil.getExternalFile("maiku/.splash/");
				// mkdir creates one level, so the parent is made first and then the splash
				// directory itself.
				if(splashDirFile.getParentFile() != null && ! splashDirFile.getParentFile().exists()){
					splashDirFile.getParentFile().mkdir();
				}
				if( ! splashDirFile.exists()){
					splashDirFile.mkdir();
				}
				
				File tempFile;
				File file;
				// Only the file extension depends on the type; anything other than image/jpeg or
				// image/jpg is named .png.
				if ("image/jpeg".equals(type) || "image/jpg".equals(type)) {
					// JPG
					tempFile = new File(splashDirFile, "tempsplash.jpg");
					file = new File(splashDirFile, "splash.jpg");
				} else { // PNG
					tempFile = new File(splashDirFile, "tempsplash.png");
					file = new File(splashDirFile, "splash.png");
				}
				
				Bitmap bitmap = null;
				try {
					// A null decode is turned into an exception so it takes the same path as other
					// failures and clears newUri.
					bitmap = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream()));
					if (null == bitmap) {
						throw new IOException("Bitmap decode failed");
					}
					// 保存到临时文件里
					saveBitmapToFile(bitmap, tempFile);
					// 复制下载后的文件file
					IOUtil.copy(tempFile, file);
				} catch (OutOfMemoryError e1) {
					newUri = "";
				}catch (Exception e) {
					newUri = "";
				}finally{
					// The bitmap is needed only for re-encoding to disk, so it is recycled whether
					// or not saving worked.
					if (null != bitmap && !bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
			} else {
				newUri = "";
			}
		} catch (Exception e) {
			newUri = "";
		} finally {
			if(conn != null){
				conn.disconnect();
			}
		}
	}
	
	
    /**
     * 保存图片到文件 
     * @param bitmap
     * @param file
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
    	// A null file makes the call do nothing; any existing file is deleted and recreated, and
    	// write errors are swallowed, so callers cannot tell whether the file was written.
    	if(null == file){
    		return ;
    	}
    	BufferedOutputStream os = null;
		try {
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(file));
			// PNG is lossless, so Android ignores the quality value of 75.
			bitmap.compress(Bitmap.CompressFormat.PNG, 75, os);
		} catch (OutOfMemoryError e) {  
		} catch (Exception e) {  
		} finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {}
			}
		}
	}
    
}
