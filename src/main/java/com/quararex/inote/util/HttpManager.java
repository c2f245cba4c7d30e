package com.quararex.inote.util;

import android.content.Context;

import com.quararex.inote.Inote;
import com.quararex.inote.control.AuthListener;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.exception.NotConnectException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The transport of every HttpUtil request: one shared HttpClient that goes through the platform's
 * HTTP proxy setting. A 2xx reply gives its body; any other status throws
 * ApiRequestErrorException with the status as its code (401 also tells the AuthListener), and no
 * network throws NotConnectException("no connected").
 */
public class HttpManager {

	private static final int TIMEOUT = 30000;

	private static DefaultHttpClient httpClient;

	private static AuthListener authListener;

	public static synchronized void recreateHttpManager() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}

	public static void recreateHttpManager(Context context) {
		recreateHttpManager();
	}

	public static void setAuthListener(AuthListener listener) {
		authListener = listener;
	}

	private static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			recreateHttpManager();
		}
		// Read on each request, as the setting can change while the app runs.
		setDefaultProxy(httpClient.getParams());
		return httpClient;
	}

	/** Routes a client through the platform's HTTP proxy setting, as Android's own client does. */
	public static void setDefaultProxy(HttpParams params) {
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		ConnRouteParams.setDefaultProxy(params, host != null && port > 0 ? new HttpHost(host, port) : null);
	}

	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		if (!Inote.isConnected()) {
			throw new NotConnectException("no connected");
		}
		return getHttpClient().execute(request);
	}

	public static String executeRequest(HttpUriRequest request) throws IOException {
		HttpResponse response = execute(request);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		checkStatus(status);
		return body;
	}

	/** Gives the status of a delete, whatever it is: the caller decides on 200 and 404. */
	public static int executeRequestDelete(HttpUriRequest request) throws IOException {
		HttpResponse response = execute(request);
		EntityUtils.consume(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		checkAuth(status);
		return status;
	}

	private static void checkStatus(int status) throws ApiRequestErrorException {
		if (status < 200 || status >= 300) {
			checkAuth(status);
			throw new ApiRequestErrorException(String.valueOf(status));
		}
	}

	private static void checkAuth(int status) {
		AuthListener listener = authListener;
		if (status == HttpStatus.SC_UNAUTHORIZED && listener != null) {
			listener.resetAuth();
		}
	}
}
