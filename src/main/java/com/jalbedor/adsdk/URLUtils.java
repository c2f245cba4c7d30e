/*
 * Keeps a server-supplied list of ad endpoint URLs cached as raw JSON in the app's default
 * SharedPreferences and decides when to refresh it. getURLList uses the cached text while the
 * refresh interval has not elapsed. Otherwise it POSTs to the config endpoint, and
 * parseHttpContent writes a successfully parsed body back to the cache. If the download fails, it
 * falls back to the cached text. Two stored numbers, the last request time and the interval, drive
 * that decision in checkShouldRequestNotification.
 */
package com.jalbedor.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {
	/**
	 * 存放URL列表Response的Preference
	 */
	public static final String URLLIST_CONTENT_KEY = "url_list_content";
	/**
	 * Preference key for the last request time; reads default to -1 when nothing is stored.
	 */
	public static final String URLLIST__TIME_KEY = "url_list_notification_time";
	
	public static final String URLLIST_ASYNC_AFTER_TIME_KEY = "url_list_sync_after_time";
	/**
	 * 向服务器Request的URL
	 */
	public static final String URL_LIST_REQUEST_URL = "http://sdk.adnetwork.example/v10/android/config";
	public static void saveURLListContent(String content,Context context ){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(URLLIST_CONTENT_KEY, content);
		editor.commit();
	}
	public static String getURLListContent(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(URLLIST_CONTENT_KEY, null);
	}
	public static void saveNotificationRequestTimeStamp(long timestamp,Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(URLLIST__TIME_KEY, timestamp);
		editor.commit();
	}
	public static long getNotificationRequestTimeStamp(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(URLLIST__TIME_KEY, -1);
	}
	public static void saveSyncAterTimeStamp(long timestamp,Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(URLLIST_ASYNC_AFTER_TIME_KEY, timestamp);
		editor.commit();
	}
	public static long getSyncAterTimeStamp(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored interval, the default is 60*1000 = 60,000.
		return sp.getLong(URLLIST_ASYNC_AFTER_TIME_KEY, 60*1000);
	}
	/**
	 * True once the interval has passed since the stored request time. For example, with
	 * last=1,000,000 and syncAfter=60,000, this holds from now=1,060,000. With nothing stored,
	 * last is -1, so now+1 is compared against 60,000.
	 */
	public static boolean checkShouldRequestNotification(Context context,long now){
		long lastRequestTime = getNotificationRequestTimeStamp(context);
		long syncAfter = getSyncAterTimeStamp(context);
		/**
		 * 在Preference里面没有存储的情况下
		 */
		if ( now - lastRequestTime >= syncAfter)
			return true;
		else
			return false;
	}
	
	/*
	 * 有缓存且未到更新时间时解析缓存的url列表，
	 * 否则向服务器请求新的url列表
	 */
	public static URLListContent getURLList(Context context ,long now) {
		
		URLListContent donwloadedContent;
		
		URLListContent sharedContent = null;
		
		String urlListDownloadURL = URL_LIST_REQUEST_URL;
		
		HttpPost httpPost;
		String content = getURLListContent(context);
		//如果没有记录，或者超过需要请求的时间
		if (content != null &&  !checkShouldRequestNotification(context,now)){
			sharedContent = parseJsonContent(content);
		}
		else {
			
			DefaultHttpClient defaultClient = new DefaultHttpClient();
			// Both the socket and connect timeouts are 10,000 ms, so a stalled server fails within
			// seconds rather than hanging.
			HttpConnectionParams.setSoTimeout(defaultClient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(defaultClient.getParams(), 10000);
			// The user agent carries the app key after "||", and the query string repeats it as
			// publisherID.
			HttpProtocolParams.setUserAgent(defaultClient.getParams(), Util.getDefaultUserAgentString(context)+"||"+Util.APP_KEY);
			httpPost = new HttpPost(urlListDownloadURL +"?"+"publisherID="+Util.APP_KEY);
			try {
				HttpResponse httpResponse = defaultClient.execute(httpPost);
				// A non-200 status yields null without reading the body, which leads to the cache
				// fallback below.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream inputStream = httpResponse.getEntity().getContent();
					try {
						donwloadedContent = parseHttpContent(inputStream, context);
					} finally {
						// The stream is closed even when parseHttpContent throws.
						inputStream.close();
					}
				} else {
					donwloadedContent = null;
				}
			} catch (Exception e) {
				// Catches network errors and the RequestException thrown by parseHttpContent
				// alike.
				donwloadedContent = null;
				e.printStackTrace();
			} finally {
				// Releases the client's connections on every path, success or failure.
				defaultClient.getConnectionManager().shutdown();
			}
			// On a failed download the stale cached text is reparsed. The result is still null if
			// there is no cache or it does not parse.
			if (donwloadedContent == null && content != null)
				donwloadedContent = parseJsonContent(content);
			sharedContent = donwloadedContent;
		}
		return sharedContent;
	}
	private static URLListContent parseHttpContent(InputStream inputStream,Context context)throws RequestException {

		String content;

		// Any Exception is wrapped as "Cannot parse Response", and any other Throwable as "Cannot
		// read Response".
		try {
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			ByteArrayOutputStream byteos  = new ByteArrayOutputStream();

			int len = 0;
			final byte[] chunkbuffer = new byte[1024];
			// Copies the body in 1 KB chunks until read returns -1.
			while ((len = bis.read(chunkbuffer)) > 0) {
				byteos.write(chunkbuffer, 0, len);
			}
			byte[] buffer = byteos.toByteArray();
			content = new String(buffer,"utf-8");

			URLListContent response  = parseJsonContent(content);
			// Only a body that parses into a full response is cached, so an error payload never
			// overwrites a good cache.
			if ( response != null)
				saveURLListContent(content,context);
			byteos.close();
			return response;
		}
		catch (final Exception exception) {
			throw new RequestException("Cannot parse Response", exception);
		}
		catch (final Throwable exception) {
			throw new RequestException("Cannot read Response", exception);
		}
	}
	/**
	 * Returns null for malformed JSON or a ResponseCode other than "0". It also returns null when
	 * any detail field is missing, since getString and getLong throw JSONException for absent
	 * keys.
	 */
	private static URLListContent parseJsonContent(String content){
		JSONObject jsonObject;
		URLListContent response = new URLListContent();
		try {
			jsonObject = new JSONObject(content);
			String responseCode = jsonObject.getString("ResponseCode");			
			if (responseCode.equals("0")) {
				JSONObject detailJson = jsonObject.getJSONObject("detail");
				response.burl = detailJson.getString("burl");
				response.purl = detailJson.getString("purl");
				response.rurl = detailJson.getString("rurl");
				response.hsburl = detailJson.getString("hsburl");
				response.iurl = detailJson.getString("iurl");
				response.logurl = detailJson.getString("logurl");
				response.syncafter = detailJson.getLong("syncafter");
				response.sijarurl = detailJson.getString("sijarurl");
			}
			else {
				response = null;
			}
		} catch (JSONException e) {
			response = null;
			e.printStackTrace();
		}
		return response;
	}
}
