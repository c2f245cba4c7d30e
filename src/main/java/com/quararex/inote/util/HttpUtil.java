/*
 * Sends the app's REST and upload requests. JSON GET, POST and DELETE go through
 * HttpManager.executeRequest with Apache request objects, while file and log uploads stream
 * through HttpURLConnection. Every request carries the user token (the log upload a user id) under
 * the header named by CUSTOM_OLD_HEAD_NAME. A version argument, when given, becomes a quoted
 * If-Match value of the form "version:N". checkNoteSharedPermission builds on get to turn a server
 * reply into an error message or null.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.control.AttachNotificationListener;
import com.quararex.inote.control.CrashHandler;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.exception.NotConnectException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HttpUtil {
	
	/**
	 * Header name under which the user token, or for log uploads a user id, is sent.
	 */
	public static final String CUSTOM_OLD_HEAD_NAME="auth";
	
	private static final String CONTENT_TYPE ="application/json";
	
	

	public static String get(final String url) throws Exception{
		return getWithHeader(url, null);
	};
	
	public static String getWithHeader(final String url, Map<String, String> header) throws Exception {
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Cache-Control", "no-cache");
		// The token header is set before the caller's headers, so a caller entry with the same
		// name replaces it.
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		if (header != null) {
			Set<String> keys = header.keySet();
			for (String key : keys) {
				String value = header.get(key);
				httpRequest.setHeader(key, value);
			}
		}
		String result = null;
		// A socket timeout or socket error is retried once with the same request; if the retry
		// also fails, or any other exception occurs, null is returned instead of an exception.
		try {
			result = HttpManager.executeRequest(httpRequest);
		} catch (SocketTimeoutException e) {
			try {
				result = HttpManager.executeRequest(httpRequest);
			} catch (Throwable t) {
			}
		} catch (SocketException e) {
			try {
				result = HttpManager.executeRequest(httpRequest);
			} catch (Throwable t) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String delete(final String url, String version) throws SocketTimeoutException, Exception {
		HttpDelete httpRequest = new HttpDelete(url);
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		httpRequest.setHeader("Content-Type", CONTENT_TYPE);
		if (version != null) {
			// With version 7 this sends If-Match: "version:7", the HTTP conditional header that
			// lets the server reject the request when the version no longer matches.
			httpRequest.setHeader("If-Match",String.format("\"version:%s\"", version));
		}
		return HttpManager.executeRequest(httpRequest);
	};
	
	
	public static int deleteNote(final String url, String version) throws Exception {
		HttpDelete httpRequest = new HttpDelete(url);
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		httpRequest.setHeader("Content-Type", CONTENT_TYPE);
		if (version != null)
		{
			httpRequest.setHeader("If-Match",
					"\"version:" + version + "\"");
		}
	
		// Unlike delete, this returns the int from HttpManager.executeRequestDelete rather than a
		// response body.
		return HttpManager.executeRequestDelete(httpRequest);
	};
	
	public static String post(final String url, String version, JSONObject params) throws Exception{
		return postWithHeader(url, version, params, null);
	}
	
	public static String postWithHeader(final String url, String version, JSONObject params, Map<String, String>header) throws SocketTimeoutException, ApiRequestErrorException, NotConnectException, ClientProtocolException, IOException{
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		httpRequest.setHeader("Content-Type", CONTENT_TYPE);
		if (header != null) {
			Set<String> keys = header.keySet();
			for (String key : keys) {
				String value = header.get(key);
				httpRequest.setHeader(key, value);
			}
		}
		// If-Match is set after the caller's headers, so the version argument wins over any
		// If-Match passed in header.
		if (version != null)
		{
			httpRequest.setHeader("If-Match",
					"\"version:" + version + "\""); 
		}
		String result = "";
		
		// With null params the POST goes out with no body; otherwise the JSON text is sent encoded
		// as UTF-8.
		if (params != null) {
			try {
				StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
				httpRequest.setEntity(stringEntity);
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		result = HttpManager.executeRequest(httpRequest);
		// abort() runs only when executeRequest returns normally; an exception from it skips this
		// line.
		httpRequest.abort();
		return result;
	}
	
	public static String postEncryEntity(final String url, String params) throws SocketTimeoutException, Exception {
		HttpPost httpRequest = new HttpPost(url);
		String result = "";
		String token = Inote.getUserToken();
		// The token header is skipped when there is no token, so a null value never goes into the
		// header.
		if (token != null) {
			httpRequest.setHeader(CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		}
		// StringEntity(String) uses the entity's default charset, and no JSON Content-Type is set,
		// unlike postWithHeader.
		StringEntity stringEntity = new StringEntity(params);
		httpRequest.setEntity(stringEntity);
		result = HttpManager.executeRequest(httpRequest);
		httpRequest.abort();
		return result;
	}
	
	public static InputStream uploadFile(String uploadUrl, List<NameValuePair> params, InputStream uploadStream,
            String formName, String fileName, AttachNotificationListener attachNotificationListener, int totalSize,String version,int type)
            throws SocketTimeoutException, ApiRequestErrorException, Exception {

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        URL url = new URL(uploadUrl);
        // Chunked streaming mode, set below, lets the body be sent without a known length and
        // without buffering the whole file in memory.
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // 使用分块传输。
        con.setChunkedStreamingMode(4096);
        // 设置传入参数。
        con.setDoInput(true);
        // 设置传出参数
        con.setDoOutput(true);
        // 使用POST方法。 不使用缓存。
        con.setRequestMethod("POST");
        con.setConnectTimeout(10000);
        con.setUseCaches(false);
        con.addRequestProperty("Connection", "Keep-Alive");
        con.addRequestProperty("charset", "UTF-8");
        con.addRequestProperty(HttpUtil.CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
        con.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        AppUtil.initUserAgent();
        con.addRequestProperty("User-agent", AppUtil.initUserAgent());
        if (version != null) {
            con.addRequestProperty("If-Match", String.format("\"version:%s\"", version));
        }

        // 获取输出流
        DataOutputStream ds = null;
        try {
        ds = new DataOutputStream(con.getOutputStream());

        // The body is multipart/form-data: each part follows a "--*****" line, text params come
        // first, the file part comes last, and "--*****--" closes the body.
        ds.writeBytes(twoHyphens + boundary + end);

        // 写入参数
        for (NameValuePair nvp : params) {
            ds.writeBytes("Content-Disposition: form-data; name=\"" + nvp.getName() + "\"" + end + end);
            ds.write(nvp.getValue().getBytes("UTF-8"));
            ds.writeBytes(end + twoHyphens + boundary + end);
        }
        try {
            // DataOutputStream.writeBytes keeps only the low byte of each char, so re-reading the
            // UTF-8 bytes as ISO-8859-1 gives one char per byte and the name reaches the wire as
            // UTF-8.
            fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
        } catch (Exception e) {
        }
        ds.writeBytes("Content-Disposition: form-data; name=\"" + formName +
                "\";filename=\"" + fileName + "\"" + end);
        ds.writeBytes(end);

        int bufferSize = 1024*4;
        byte[] buffer = new byte[bufferSize];

        int length = -1;
        int toolLength = 0;
        int newProgress = 0;
        int oldProgress = 0;
        int whileTimes = 0;

        // Each pass reads up to 4096 bytes, and whileTimes counts passes since the last
        // notification.
        while ((length = uploadStream.read(buffer)) != -1) {
			whileTimes++;
            ds.write(buffer, 0, length);
            ds.flush();

            toolLength += length;
            int uploadedSize = toolLength;
            // totalSize must be positive, or this divides by zero. The product is computed as a
            // long.
            newProgress = (int) ((uploadedSize * 100L) / totalSize);
            // A notification needs the percentage to have grown and at least 8 reads since the
            // last one, or the upload to be complete; with totalSize 100000 the first comes after
            // 8 full reads, 32768 bytes, at 32 percent.
            if ((newProgress > oldProgress && whileTimes>=8) || uploadedSize>=totalSize) {
                oldProgress = newProgress;
				if(attachNotificationListener!=null){
					attachNotificationListener.refreshAttachNotification(type, newProgress );
					whileTimes=0;
				}
            }

        }

        uploadStream.close();
        
        ds.writeBytes(end);
        ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
        ds.flush();
        ds.close();

        int statusCode = con.getResponseCode();
        // 412 is Precondition Failed, the reply to an If-Match version that no longer matches, and
        // it surfaces as ApiRequestErrorException with message "412".
        if (statusCode == 412) {
            throw new ApiRequestErrorException(String.valueOf(statusCode));
        }
        
        // On success the caller owns the returned stream and the still-open connection;
        // getInputStream throws for error statuses of 400 or more, which lands in the catch below.
        return con.getInputStream();
        } catch (Exception e) {
            // Any failure, including the 412, closes both streams and disconnects before
            // rethrowing the same exception.
            IOUtils.closeQuietly(uploadStream);
            IOUtils.closeQuietly(ds);
            con.disconnect();
            throw e;
        }
    }
	
	public static int uploadLogFile(String uploadUrl, String fileName) throws SocketTimeoutException,  Exception {
		int statusCode = 200;
		
		// The file is opened before the try, so a missing file throws FileNotFoundException with
		// nothing else to clean up.
		FileInputStream uploadStream = new FileInputStream(CrashHandler.ROOT_PATH
                + File.separatorChar + fileName);
		
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		try {
		URL url = new URL(uploadUrl);
        con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setChunkedStreamingMode(5);
        con.setRequestMethod("POST");
        con.setConnectTimeout(10000);
        con.addRequestProperty("Connection", "Keep-Alive");
        con.addRequestProperty("charset", "UTF-8");
        // This upload identifies the user by ExceptionUtils.getUerId() rather than by the token.
        con.addRequestProperty(HttpUtil.CUSTOM_OLD_HEAD_NAME, ExceptionUtils.getUerId());
        String userAgent = AppUtil.initUserAgent();
        con.addRequestProperty("User-agent", userAgent);
        // The raw file bytes form the whole body; the name travels only in this filename header.
        con.addRequestProperty("filename", fileName);
        con.addRequestProperty("Content-Type", "zip;text/plain");
        // 获取输出流
        ds = new DataOutputStream(con.getOutputStream());

        int bufferSize = 1024*4;
        byte[] buffer = new byte[bufferSize];

        int length = -1;
        while ((length = uploadStream.read(buffer)) != -1) {
            ds.write(buffer, 0, length);
            ds.flush();
        }

        uploadStream.close();
        ds.close();

        // The status code is returned as is, with no check for success.
        statusCode = con.getResponseCode();
		return statusCode;
		} catch (Exception e) {
			IOUtils.closeQuietly(uploadStream);
			IOUtils.closeQuietly(ds);
			if (con != null) {
				con.disconnect();
			}
			throw e;
		}
	}

	
	/**
     * check shared permission to note
     * 
     * @param noteId
     * @return 返回error code对应的错误信息
     */
    public static String checkNoteSharedPermission( String noteId, Context context )
    {
        String result = null;
        String url = "https://sync.note.example/v2/share2/" + noteId;
        try {
            result = HttpUtil.get(url);

            // A reply containing "errcode" anywhere yields its errmsg value; any other non-empty
            // reply returns null.
            if (!TextUtils.isEmpty(result)) {
                Json rootJ = new Json(result);
                if (result.contains("errcode")) {
                    result = rootJ.getString("errmsg");
                } else {
                    result = null;
                }
            } else {
                // An empty or null reply maps to the network hint string, as does any exception
                // below. get also returns null after its retries fail.
                result = context.getString( R.string.check_network_tip);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = context.getString( R.string.check_network_tip);
        }
        return result;
    }
}
