/*
 * Shows a web page inside the app, either for an ad or push detail page or as a browser for an
 * incoming VIEW link. onCreate reads the optional push and pvid extras and picks a setup path from
 * the intent action; both paths inflate the same layout and look up every view by resource name at
 * runtime. It then sends a start log. In the ad path, the loadFailed flag is shared by the error
 * callback, the finish callback and the refresh tap, and decides whether the load-done log is
 * sent. Downloads are handed to a notification service, which also ends the activity, and every
 * log upload runs on its own new thread.
 */
package com.jalbedor.adsdk.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbedor.adsdk.Log;
import com.jalbedor.adsdk.LogUtils;
import com.jalbedor.adsdk.Util;
import com.jalbedor.adsdk.notification.PullNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InAppWebView extends Activity {

	/**
	 * Intent extra keys read by this activity. HAS_HEAD_EXTRA is an int where 1 shows the top bar
	 * and any other value hides it. CLOSE_BTN_LOCATION is a corner code that only applies when the
	 * bar is hidden.
	 */
	public static final String HAS_HEAD_EXTRA = "has_head";
	public static final String URL_EXTRA = "extra_url";
	public static final String ADP_PARAM_KEY = "adp_param_key";
	public static final String CLOSE_BTN_LOCATION = "close_btn_location";
	public static final String LOCATION_ID_KEY = "location_id_key";
	public static final String PROVERB_STRING="proverb_string";
	private ImageView closeBtn;
	private ImageView closeButton;// 由10秒后显示
	private TextView titleTextView;
	private WebView webView;
	private WebView webEmptyView;
	private View rootView;
	private String mADPParam;
	private String locationID;
	private String pushId;
	private String pvid;
	private static final String blankURL = "about:blank";
	private String url;
	/**
	 * Set by onReceivedError and cleared only by the refresh tap. Loading about:blank after an
	 * error also ends in onPageFinished, so this flag is what stops that blank page from being
	 * logged as a finished load.
	 */
	private boolean loadFailed = false;
	private View noNetWorkLayout;
	private TextView noNetWorkTextView;
	private static final String NO_NETWORK_MESSAGE = "网络信号不佳，无法打开网页";
	private static final String REFRESH_WEB_PAGE = "点我重新加载";
	private TextView refreshTextView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, and both setup paths
		// call setContentView, so these calls have to come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		Intent intent = getIntent();

		// Both extras are optional and stay null when absent; the log methods treat null and empty
		// the same way.
		if(intent.hasExtra("pushid")){
			pushId = intent.getStringExtra("pushid");
		}
		if(intent.hasExtra("pvid")){
			pvid = intent.getStringExtra("pvid");
		}

		String action = intent.getAction();
		// A VIEW intent takes its page from the intent data URI, while any other action, including
		// none, takes it from the REDIRECT_URI extra.
		if(action != null && action.equals(Intent.ACTION_VIEW)){
			initailizeWebBrowser(intent);
		}else{
			initializeWebView(intent);
		}
		// These are read after view setup. They are only used inside the download callback, which
		// can only fire after onCreate has returned.
		mADPParam = intent.getStringExtra(ADP_PARAM_KEY);
		locationID = intent.getStringExtra(LOCATION_ID_KEY);
		logActivityStart(pushId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initailizeWebBrowser(Intent intent){
		Uri uri = intent.getData();
		if(uri != null){
			// IDs are resolved by name against the running package, so the layout and view names
			// must exist in the host app's resources.
			int layoutID = Util.getResourseIdByName(getPackageName(), "layout", "snmi_in_app_webview");
			rootView = this.getLayoutInflater().inflate(layoutID, null);
			this.setContentView(rootView);

			int webBrowserAdViewID = Util.getResourseIdByName(getPackageName(),
					"id", "browser_ad_view");
			View webBrowserAdView = rootView.findViewById(webBrowserAdViewID);
			// browser_ad_view is optional in the layout, so it is only shown when found.
			if(webBrowserAdView != null){
				webBrowserAdView.setVisibility(View.VISIBLE);
			}
			int topBarID = Util.getResourseIdByName(getPackageName(), "id",
					"top_bar");
			View head = rootView.findViewById(topBarID);
			head.setVisibility(View.VISIBLE);
			int closeBtnID = Util.getResourseIdByName(getPackageName(), "id",
					"close_btn");
			closeBtn = (ImageView) rootView.findViewById(closeBtnID);
			// In browser mode the floating close_btn stays hidden and close_button is clickable at
			// once, with no ten-second delay.
			closeBtn.setVisibility(View.GONE);

			int titleTextID = Util.getResourseIdByName(getPackageName(), "id",
					"title_text");
			titleTextView = (TextView) findViewById(titleTextID);

			int closeButtonID = Util.getResourseIdByName(getPackageName(), "id",
					"close_button");
			closeButton = (ImageView) rootView.findViewById(closeButtonID);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InAppWebView.this.finish();
				}
			});
			int webEmptyViewID = Util.getResourseIdByName(getPackageName(), "id",
					"web_empty_view");
			webEmptyView = (WebView) findViewById(webEmptyViewID);
			webEmptyView.setVisibility(View.GONE);

			int webViewID = Util.getResourseIdByName(getPackageName(), "id", "web_view");

			webView = (WebView) findViewById(webViewID);


			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false for a null URL lets the WebView handle it itself; every
					// other branch returns true, meaning this method decides.
					if (url == null)
						return false;
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					if (url.startsWith("http:") || url.startsWith("https:")) {
						if ("play.google.com".equals(host)
								|| "market.android.com".equals(host)
								|| url.endsWith(".apk")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								InAppWebView.this.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.w("MoPub", "Unable to start activity for " + url
										+ ". Ensure that your phone can handle this intent.");
							}
						} else {
							view.loadUrl(url);
						}
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							InAppWebView.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w("MoPub", "Unable to start activity for " + url
									+ ". Ensure that your phone can handle this intent.");
						}
					}
					return true;
				}

			});

			webView.setWebChromeClient(new WebChromeClient(){
				@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleTextView.setText(title);
			}

			});
			String redirectUri = uri.toString();
			webView.loadUrl(redirectUri);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView(Intent intent) {
		int layoutID = Util.getResourseIdByName(getPackageName(), "layout", "snmi_in_app_webview");
		LogUtils.i("AD_LOG_TAG", "layoutID "+layoutID);
		rootView = this.getLayoutInflater().inflate(layoutID, null);
		this.setContentView(rootView);
		int hasHead = getIntent().getIntExtra(HAS_HEAD_EXTRA, 0);

		int topBarID = Util.getResourseIdByName(getPackageName(), "id",
				"top_bar");
		View head = rootView.findViewById(topBarID);

		int closeBtnID = Util.getResourseIdByName(getPackageName(), "id",
				"close_btn");
		closeBtn = (ImageView) rootView.findViewById(closeBtnID);
		int closeButtonID = Util.getResourseIdByName(getPackageName(), "id",
				"close_button");
		closeButton = (ImageView) rootView.findViewById(closeButtonID);
		closeButton.setVisibility(View.GONE);
		// close_button is hidden at first and shown after 10000 ms; the timer is posted on
		// rootView, so it runs on the UI thread.
		rootView.postDelayed(new Runnable() {

			@Override
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		}, 10000);
		// With the top bar, close_button inside it is the way out; without the bar, the floating
		// close_btn is shown instead.
		if (hasHead == 1) {
			head.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.GONE);
		} else {
			head.setVisibility(View.GONE);
			closeBtn.setVisibility(View.VISIBLE);
		}

		int titleTextID = Util.getResourseIdByName(getPackageName(), "id",
				"title_text");
		titleTextView = (TextView) findViewById(titleTextID);

		String location = getIntent().getStringExtra(CLOSE_BTN_LOCATION);
		// The corner codes are LB, LT, RB and RT, and any other string falls back to left-top. The
		// left and top margins are set to 5 pixels for every corner.
		if (hasHead == 0 && location != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (location.equals("LB")) {// left bottom
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (location.equals("LT")) {// left top
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else if (location.equals("RB")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else if (location.equals("RT")) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			params.leftMargin = 5;
			params.topMargin = 5;
			closeBtn.setLayoutParams(params);
		}

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InAppWebView.this.finish();
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InAppWebView.this.finish();
			}
		});
		int webViewID = Util.getResourseIdByName(getPackageName(), "id",
				"web_view");
		webView = (WebView) findViewById(webViewID);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 监听页面加载错误
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The error path shows the no-network layout and swaps the failed page for
				// about:blank. It hides the web view until the user taps refresh.
				loadFailed = true;
				noNetWorkLayout.setVisibility(View.VISIBLE);
				webView.loadUrl(blankURL);
				webView.setVisibility(View.GONE);
				if(webEmptyView != null){
					webEmptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(webEmptyView != null){
					webEmptyView.setVisibility(View.GONE);
				}
				// This is reached for the real page and for the blank page loaded after an error,
				// so the flag filters out the second case.
				if (!loadFailed) {
					logActivityLoadFinish(pushId, pvid);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null)
					return false;
				Uri uri = Uri.parse(url);
				String host = uri.getHost();
				// Unlike browser mode, store links and .apk URLs also stay inside this view here.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						InAppWebView.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.w("MoPub", "Unable to start activity for " + url
								+ ". Ensure that your phone can handle this intent.");
					}
				}
				return true;
			}
		});

		webView.setDownloadListener(new DownloadListener() {  

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Empty URLs are ignored. Otherwise the download is delegated to
				// PullNotificationService with the ad params and location, a log is sent with the
				// push id or "banner", and the activity closes.
				if(!TextUtils.isEmpty(url)){
					Intent intent = new Intent(getApplicationContext(), PullNotificationService.class);
					intent.setAction("task_download");
					intent.putExtra("adp_param_key",mADPParam);
					intent.putExtra("location_id", locationID);
					intent.putExtra("download_url", url);
					getApplicationContext().startService(intent);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								if (!TextUtils.isEmpty(pushId)) {
									nameValuePairs
											.add(new BasicNameValuePair("pushid",
													pushId));
								} else {
									nameValuePairs
											.add(new BasicNameValuePair("pushid",
													"banner"));
								}
								nameValuePairs.add(new BasicNameValuePair(
										"action", "downstartindetailpage"));
								LogUtils.sendLogWithoutDeviceInfo(
										getApplicationContext(),
										nameValuePairs);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// finish runs right after the thread is started, so the log upload keeps going
					// after the activity is gone.
					finish();
				} 

			}  
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				// The progress meter will automatically disappear when we reach
				// 100%
				Activity a = (Activity) view.getContext();
				// The WebView was inflated with this activity's inflater, which makes the cast
				// valid. Progress 45 becomes 4500 on the window's 0 to 10000 scale, and at 100 the
				// title changes to the current URL.
				a.setTitle("Loading...");
				a.setProgress(progress * 100);
				if (progress == 100) {
					a.setTitle(view.getUrl());
				}
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleTextView.setText(title);
			}

		});

		// Web storage and its database are kept in the app's private "database" directory, which
		// getDir creates if it is missing.
		webView.getSettings().setDomStorageEnabled(true);
		String dir = webView.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dir);

		// A missing REDIRECT_URI falls back to about:blank. The chosen URL is logged first and
		// then loaded.
		url = intent.getStringExtra("REDIRECT_URI");
		if (url == null) {
			url = blankURL;
		}
		LogUtils.sendLog(getApplicationContext(), "Pop_Up_Web_Load_URL", "load url "+url);
		webView.loadUrl(url);
		int webEmptyViewID = Util.getResourseIdByName(getPackageName(), "id",
				"web_empty_view");
		webEmptyView = (WebView) findViewById(webEmptyViewID);
		webEmptyView.setVisibility(View.GONE);


		int noNetWorkLayoutID = Util.getResourseIdByName(getPackageName(), "id",
				"no_network_view");
		noNetWorkLayout = findViewById(noNetWorkLayoutID);

		int noNetWorkTextID = Util.getResourseIdByName(getPackageName(), "id",
				"no_network_message");
		noNetWorkTextView = (TextView) findViewById(noNetWorkTextID);
		noNetWorkTextView.setText(NO_NETWORK_MESSAGE);


		int refreshTextID = Util.getResourseIdByName(getPackageName(), "id",
				"refresh");
		refreshTextView = (TextView) findViewById(refreshTextID);
		refreshTextView.setText(REFRESH_WEB_PAGE);
		// Refresh undoes the error state in reverse. It hides the error layout, shows the web
		// view, clears the flag and reloads the stored url, so the next finish is logged again.
		refreshTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noNetWorkLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				loadFailed = false;
				webView.loadUrl(url);
			}
		});
	
	
	}


	/**
	 * Sends "showdetail-start" with the push id, or "banner" when it is null or empty. The upload
	 * runs on a new thread, and any exception is only printed.
	 */
	private void logActivityStart(String pushId) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action",
				"showdetail-start"));
		if(TextUtils.isEmpty(pushId)){
			nameValuePairs.add(new BasicNameValuePair("pushid", "banner"));	
		}else{
			nameValuePairs.add(new BasicNameValuePair("pushid", pushId));
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(
							getApplicationContext(), nameValuePairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * pvid wins over pushId. When both are empty only the action is sent, because unlike the start
	 * log there is no "banner" fallback.
	 */
	private void logActivityLoadFinish(String pushId, String pvid) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action",
				"showdetail-done"));

		if(!TextUtils.isEmpty(pvid)){
			nameValuePairs.add(new BasicNameValuePair("pvid",pvid));
		}else if(!TextUtils.isEmpty(pushId)){
			nameValuePairs.add(new BasicNameValuePair("pushid", pushId));
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LogUtils.sendLogWithoutDeviceInfo(
							getApplicationContext(), nameValuePairs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
