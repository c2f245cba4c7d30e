/*
 * Shows web pages in an in-app WebView with an address bar, a combined refresh/stop button,
 * back/forward buttons and a bottom bar that single taps slide in and out. onCreate builds the
 * views, installs the page clients, a download listener and two cookies, then loads the URL
 * carried by the launching intent. Page events keep the address bar, the refresh icon and the
 * history buttons in step with the WebView. When a finished page's URL has a fragment of the form
 * "addMaiKuNote=<rid>", an AsyncTask fetches that note remotely under a progress dialog and then
 * broadcasts a list refresh.
 */
package com.quararex.inote.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.UIUtil;

/**
 * 网页浏览窗口Activity
 * */
@SuppressLint("SetJavaScriptEnabled")
public class WebBrowserActivity extends Activity implements
		View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener,
		GestureDetector.OnGestureListener {
	// 返回按钮
	private Button mReturnBtn = null;
	// 用其它浏览器打开的按钮
	private ImageView mOpenOtherBrowserBtn = null;
	// 地址栏
	private EditText mAddressEditText = null;
	// 刷新按钮
	private ImageView mRefreshBtn = null;
	// 加载网页进度条
	private ProgressBar mProgressBar = null;
	// 底部Bar
	private RelativeLayout mBottomBar = null;
	// 前进按钮
	private ImageView mForwardBtn = null;
	// 后退按钮
	private ImageView mRetreatBtn = null;
	// 存入麦库按钮
	private TextView mSaveToMaikuBtn = null;
	// 正在添加到maiku对话框
	private static final int ADD_NOTE_LOADING_DIALOG = 0;
	// 网页容器
	private FrameLayout mWebViewContainer = null;
	// WebView控件Id
	private static final int WEBVIEW_ID = 10123;
	// webView控件
	private WebView mWebView = null;
	// 要打开的URL
	private String mURL = null;
	// 域名
	private static final String DOMAIN = ".app.example";
	/**
	 * COOKIE_URL is the URL the two cookies in setupWebView are stored against, while DOMAIN goes
	 * into each cookie's Domain attribute.
	 */
	private static final String COOKIE_URL = "http://app.example";
	// 是否显示底部Bar
	private boolean mBarShown = true;
	// 底部Bar显示与消失的动画
	private TranslateAnimation mBottomBarInAnimation = null;
	/**
	 * Both animations keep their end position, so mBarShown must record which one ran last; it
	 * decides which one runs next.
	 */
	private TranslateAnimation mBottomBarOutAnimation = null;
	// 手势检测器
	private GestureDetector mGestureDetector = null;

	// 偏好设置
	private SharedPreferences mSharedPreferences;
	// 自定义WebViewClient
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The address bar mirrors the loading URL, and saveToMaiku later reads it from there.
			mAddressEditText.setText(url);
			// The tag is the state onClick reads: while it is "stop", a click only stops loading,
			// and onPageFinished sets it back to "refresh".
			mRefreshBtn.setTag("stop");
			mRefreshBtn.setImageResource(R.drawable.web_browser_stop_loading_drawable);
			// A hidden bar slides back in on each new page so the navigation buttons are reachable
			// again.
			if (!mBarShown) {
				mBarShown = true;
				mBottomBar.startAnimation(mBottomBarInAnimation);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mRefreshBtn.setTag("refresh");
			mRefreshBtn.setImageResource(R.drawable.web_browser_refresh_drawable);
			// History only changes once a page has loaded, so the back/forward buttons are
			// refreshed here.
			refreshForwardBackButton();
			// Offline users never trigger the fetch. For a URL ending in "#addMaiKuNote=abc",
			// splitting on "#" gives a second part "addMaiKuNote=abc", and splitting that on "="
			// gives the key and "abc", so rid "abc" is fetched; a fragment without "=" or with
			// another key does nothing.
			if(url != null && !Inote.getUser_2().isOffLineUser()){
				String[] infos = url.split("#");
				if(infos.length > 1) {
					infos = infos[1].split("=");
					if(infos.length > 1 && "addMaiKuNote".equals(infos[0])){
						// preRid is static, so within the process the same rid finishing twice,
						// for example on reload, starts only one task.
						if(preRid == null || !preRid.equals(infos[1])){
							preRid = infos[1];
							new AddNoteToMaikuTask().execute(infos[1]);
						}
					}
				}
			}
			
		}
	};

	// 自定义WebChromeClient
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mProgressBar.setProgress(newProgress);
			// At 100 the bar is reset to 0, so it looks empty when no page is loading.
			if (newProgress == 100) {
				mProgressBar.setProgress(0);
			}
		}
		// All three overloads hand the callback to openFile and ignore the accept type and capture
		// arguments.
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFile(uploadMsg);
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFile(uploadMsg);
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType, String capture) {
			openFile(uploadMsg);
		}
	};

	// 网页下载监听器
	private DownloadListener mDownloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
			// 如果是图片，就转到APP客户端中去显示图片
			if (mimetype != null && mimetype.startsWith("image/")) {
				downloadIntent.setAction("android.intent.action.VIEW_INOTE");
			}
			downloadIntent.setData(Uri.parse(url));
			startActivity(downloadIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maiku_webbrower_layout);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// 设置默认亮度
		String lightName = "LowLight" + Inote.getUserID();
		boolean isLowLight = mSharedPreferences.getBoolean(lightName, false);
		if (isLowLight) {
			UIUtil.lowLight(this, mSharedPreferences);
		}

		// initView must run first, because refreshForwardBackButton and loadUrl both use the
		// WebView and buttons it creates.
		initView();

		refreshForwardBackButton();

		// 获取传递过来的URL地址
		Intent intent = getIntent();
		if (intent != null) {
			mURL = intent.getDataString();
			// A null or blank data string loads nothing and leaves an empty page for the user to
			// type into.
			if (mURL != null && mURL.trim().length() > 0) {
				mWebView.loadUrl(mURL);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Only this id gets a dialog. The task's onPreExecute shows it and onPostExecute removes
		// it, so a fresh dialog is built for each fetch.
		case ADD_NOTE_LOADING_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.add_note_to_maiku));
			progressDialog.setMessage(getString(R.string.wait_add_note_to_maiku));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * 初始化UI界面
	 * */
	private void initView() {
		// The WebView is created in code and added to the container, which onDestroy empties after
		// destroying it.
		mWebView = new WebView(this);
		// 由于代码中创建的WebView默认宽度是android:layout_width="wrap_content"，所以需要重新设置宽度
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(lp);
		mWebViewContainer = (FrameLayout) findViewById(R.id.mk_webView_container);
		mWebViewContainer.addView(mWebView);
		setupWebView();

		mReturnBtn = (Button) findViewById(R.id.web_browser_return_btn);
		mReturnBtn.setOnClickListener(this);

		mOpenOtherBrowserBtn = (ImageView) findViewById(R.id.open_other_browser_btn);
		mOpenOtherBrowserBtn.setOnClickListener(this);

		mAddressEditText = (EditText) findViewById(R.id.address_edittext);
		mAddressEditText.setSelectAllOnFocus(true);
		mAddressEditText.setOnEditorActionListener(this);

		mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
		mRefreshBtn.setOnClickListener(this);

		mProgressBar = (ProgressBar) findViewById(R.id.load_progressBar);

		mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar_layout);

		// The in-animation moves the bar up from one bar height below to its place, and the
		// out-animation does the reverse, each over 300 ms.
		mBottomBarInAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mBottomBarInAnimation.setDuration(300);
		mBottomBarInAnimation.setFillAfter(true);
		mBottomBarOutAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		mBottomBarOutAnimation.setDuration(300);
		mBottomBarOutAnimation.setFillAfter(true);

		mForwardBtn = (ImageView) findViewById(R.id.web_browser_forward_btn);
		mForwardBtn.setEnabled(false);
		mForwardBtn.setOnClickListener(this);

		mRetreatBtn = (ImageView) findViewById(R.id.web_browser_retreat_btn);
		mRetreatBtn.setEnabled(false);
		mRetreatBtn.setOnClickListener(this);

		mSaveToMaikuBtn = (TextView) findViewById(R.id.save_to_maiku_btn);
		mSaveToMaikuBtn.setOnClickListener(this);
		// Offline users get no save button, matching the check in onPageFinished.
		if(Inote.getUser_2().isOffLineUser()){
			mSaveToMaikuBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置WebView
	 * */
	private void setupWebView() {
		// 创建手势检测器
		mGestureDetector = new GestureDetector(this, this);
		// 取得WebSettings对象
		WebSettings ws = mWebView.getSettings();
		// 设置JS执行方式
		ws.setJavaScriptEnabled(true);
		// 不使用宽屏视口
		ws.setUseWideViewPort(false);

		// 设置WebView相关属性
		mWebView.setId(WEBVIEW_ID);
		// Setting the touch listener to this activity routes touches to onTouch, which only
		// forwards them because the view id was set to WEBVIEW_ID just above.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setOnTouchListener(this);
		mWebView.setDownloadListener(mDownloadListener);

		// 设置Cookie
		String cookieValue1 = ".iNoteAuth=" + Inote.getUserToken()
				+ "; " + "Domain=" + DOMAIN;
		String cookieValue2 = ".iNoteVisiting=true" + "; " + "Domain=" + DOMAIN;
		// Both cookies are set on every setup. The dotted Domain attribute lets hosts under that
		// domain receive them, and the first carries the current user's token.
		CookieManager.getInstance().setCookie(COOKIE_URL, cookieValue1);
		CookieManager.getInstance().setCookie(COOKIE_URL, cookieValue2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.web_browser_return_btn:
			finish();
			break;
		// 用其它浏览器打开
		case R.id.open_other_browser_btn:
			// getUrl is null before any page has loaded, and the button then does nothing.
			if (mWebView.getUrl() == null) {
				break;
			}
			Intent openOtherBrowserIntent = new Intent(
					Intent.ACTION_VIEW);
			// The text/html type plus a chooser let the user pick which browser opens the current
			// page.
			openOtherBrowserIntent.setDataAndType(
					Uri.parse(mWebView.getUrl()), "text/html");
			startActivity(Intent.createChooser(openOtherBrowserIntent,
					getString(R.string.choose_web_browser)));
			break;
		// 刷新
		case R.id.refresh_btn:
			// stopLoading always runs, but reload only when the tag says "refresh", so the same
			// button acts as stop while a page loads.
			mWebView.stopLoading();
			if ("refresh".equals(v.getTag())) {
				mWebView.reload();
			}
			break;
		// 添加到麦库中去
		case R.id.save_to_maiku_btn:
			saveToMaiku();
			break;
		// 前进
		case R.id.web_browser_forward_btn:
			mWebView.goForward();
			break;
		// 后退
		case R.id.web_browser_retreat_btn:
			mWebView.goBack();
			break;
		}
	}
	
	/**
	 * Script for pages that are not share pages. If the document has a body and is not XML, it
	 * appends a script element that loads a remote plugin; void keeps the javascript: URL from
	 * replacing the page with a result.
	 */
	private static final String SAVE_TO_MAIKU_JS = "var b = document.body;if (b && !document.xmlVersion) {void(z = document.createElement('script'));void(z.src = 'http://static.app.example/static/js/plugin/mobile.init.js?mknoteconfig=1&fromproduct=1');void(b.appendChild(z));}";
	
	/**
	 * Matches share-note URLs: http or https, the host with an optional "test", a path segment "n"
	 * in either case, then at least eight non-whitespace characters. Three characters after "/n/"
	 * would not match.
	 */
	private static final String SHARE_NOTE_URL_PATTERN = "(^http(s)?://m.app(test)?.example/((?i)n)/\\S{8,})";
	
	// 上一次添加的笔记rid，避免重复添加
	private static String preRid = null;
	
	/**
	 * 存入到麦库
	 * */
	private void saveToMaiku() {
		// matches needs the whole address to fit the pattern. Share pages call their own
		// collectToMK function, and any other page gets the injected script.
		String webAddress = mAddressEditText.getText().toString();
		if(webAddress != null && webAddress.matches(SHARE_NOTE_URL_PATTERN)){
			mWebView.loadUrl("javascript:collectToMK();");
		}else {
			mWebView.loadUrl("javascript:" + SAVE_TO_MAIKU_JS);
		}
	}

	/**
	 * 刷新前进/后退按钮
	 * */
	private void refreshForwardBackButton() {
		// Also runs once in onCreate, when there is no history yet, so both buttons start
		// disabled.
		if (mWebView.canGoBack()) {
			mRetreatBtn.setEnabled(true);
		} else {
			mRetreatBtn.setEnabled(false);
		}

		if (mWebView.canGoForward()) {
			mForwardBtn.setEnabled(true);
		} else {
			mForwardBtn.setEnabled(false);
		}
	}

	/**
	 * Holds the page's pending file-chooser callback; request code 1 links openFile to
	 * onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	public void openFile(ValueCallback<Uri> uploadMsg) {
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(
				Intent.createChooser(i, "File Chooser"), 1);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && mUploadMessage != null) {
			// A cancel or missing data delivers null, which still completes the page's chooser.
			// The field is then cleared so a later result can't reuse it.
			Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
	

	/**
	 * 刷新底部导航Bar
	 * */
	private void refreshBottomBar() {
		// Each call flips the state and plays the matching animation, so two taps return the bar
		// to where it was.
		if (mBarShown) {
			mBarShown = false;
			mBottomBar.startAnimation(mBottomBarOutAnimation);
		} else {
			mBarShown = true;
			mBottomBar.startAnimation(mBottomBarInAnimation);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped and the WebView destroyed before it is detached from the container.
		mWebView.stopLoading();
		mWebView.destroy();
		mWebViewContainer.removeAllViews();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Only the Go action is handled; returning false lets other editor actions keep their
		// default behaviour.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			// 隐藏软键盘
			UIUtil.hideKeyboardWithEditText(mAddressEditText, this);
			// 进入网址
			mURL = mAddressEditText.getText().toString();
			if (!mURL.startsWith("http://") && !mURL.startsWith("https://")) {
				mURL = "http://" + mURL;
			}
			// 解析uri格式
			Uri uri = Uri.parse(mURL);
			uri = IntentUtils.normalizeScheme(uri);
			mURL = uri.toString();

			mWebView.loadUrl(mURL);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the WebView for scrolling and links; the detector
		// only watches.
		if (v.getId() == WEBVIEW_ID) {
			mGestureDetector.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The remaining gesture callbacks ignore their events; only a single tap has an effect.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Any single tap on the page, a tap on a link included, toggles the bottom bar.
		refreshBottomBar();

		return false;
	}

	/**
	 * 异步操作将Note加入到Maiku
	 * */
	private class AddNoteToMaikuTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute removes it.
			showDialog(ADD_NOTE_LOADING_DIALOG);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// The rid parsed from the page fragment in onPageFinished.
			String rid = params[0];
			Integer result;
			try {
				// Success gives 1 and any exception gives -1; onPostExecute shows a toast for
				// each.
				MaiKuHttpApiV2.getNoteRemote(rid, true);
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			removeDialog(ADD_NOTE_LOADING_DIALOG);
			if(result == -1){
				Toast.makeText(getApplicationContext(),
						getString(R.string.add_note_to_maiku_failed),
						Toast.LENGTH_SHORT).show();
			}else if(result == 1) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.add_note_to_maiku_success),
						Toast.LENGTH_SHORT).show();
			}
			// The sync broadcast goes out on success and on failure alike, so note lists refresh
			// either way.
			Intent intentRefresh = new Intent("com.sdo.note.sync");
			intentRefresh.putExtra("key", "list_refresh");
			sendBroadcast(intentRefresh);
		}
		
	}

}
