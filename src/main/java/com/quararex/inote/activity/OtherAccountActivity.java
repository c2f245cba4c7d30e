/*
 * Signs the user in with a third-party account through a web page. The passport login page for the
 * requested type is loaded into a WebView. When a page on the authenticate path of the passport
 * host finishes, the view is hidden and a script passes the page body to LoginInterface.
 * LoginInterface parses the body as JSON, stores the user, pushes local notes and posts messages
 * to myHandler. The handler records the login type, reports a register or login event and then
 * runs loginSucessHandler. currentPageUrl is written by the WebView client and read on the
 * JavaScript bridge thread, and it is volatile for that reason.
 */
package com.quararex.inote.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class OtherAccountActivity extends ExitActivityParent implements View.OnClickListener {
	/**
	 * Message codes for myHandler; success, failure and hiding are posted from the bridge thread
	 * or the WebView client.
	 */
	private static final int SHOW_LOGIN_SUCCESS = 1;
	private static final int SHOW_LOGIN_FAILED = 2;
	public static final int HIDEN_WEBVIEW = 3;
	public static final int EXIT = 4;
	private final Activity context = this;
	private Toast mToast;
	private WebView webViewAccount;
	private String url;
	/**
	 * Replaced in onCreate by the "type" extra, which may be null. handleMessage guards against
	 * null and maps every value other than "qq" to login_type 2.
	 */
	private String type = "qq";// 默认QQ登录
	private volatile String currentPageUrl;

	/**
	 * Created during construction on the UI thread, so its messages run there. LoginInterface,
	 * which runs off that thread, posts here to touch views and finish.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOGIN_SUCCESS:
				if (type != null) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sp.edit();
					if (type.equals("qq")) {
						editor.putInt("login_type", 3); // 第三方登陆
					} else {
						editor.putInt("login_type", 2); // 新浪登录
					}
					editor.commit();
				}
				// 返回成功数据
				String talkingDataSock = "qq";
				if (!"qq".equals(type)) {
					talkingDataSock = "sina";
				}

				// 首次登录统计为新增用户数
				UserAction userAction;
				// Fewer than 1 prior login counts as a new user. For example, loginTimes 0 is
				// reported as user.register, and 3 as user.login.
				if (msg.arg1 < 1)
					userAction = new UserAction("user.register", talkingDataSock, new Date());
				else
					userAction = new UserAction("user.login", talkingDataSock, new Date());
				DataReporter.getInstance().reportData(false, userAction);
				showToast(getString(R.string.other_accounts_login_success));
				break;
			case SHOW_LOGIN_FAILED:
				showToast(getString(R.string.other_accounts_login_failed));
				finish();
				break;
			case HIDEN_WEBVIEW:
				webViewAccount.setVisibility(View.INVISIBLE);
				break;
			case EXIT:
				loginSucessHandler();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_accounts);
		initView();
		type = getIntent().getStringExtra("type");
		if (type != null && !type.equals("")) {
			// The login URL carries the type as a query value; for example, "qq" produces
			// ?type=qq.
			url = "http://passport.example/service/login?type=" + type;
		}
		webViewAccount.loadUrl(url);

	}

	@SuppressLint("JavascriptInterface")
	private void initView() {
		findViewById(R.id.nav_back_btn).setOnClickListener(this);
		webViewAccount = (WebView) findViewById(R.id.webViewAccount);
		webViewAccount.getSettings().setJavaScriptEnabled(true);
		// The injected script in onPageFinished calls window.login_action.login, which reaches
		// this object.
		webViewAccount.addJavascriptInterface(new LoginInterface(), "login_action");
		// 设置UA
		String userAgent = AppUtil.initUserAgent();
		if (!StringUtil.isEmpty(userAgent))
			webViewAccount.getSettings().setUserAgentString(userAgent);

		webViewAccount.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow each redirect itself, so onPageStarted
				// and onPageFinished see every hop, including the authenticate page.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Updated on both start and finish, so the bridge check in LoginInterface matches
				// the page currently loading or shown.
				currentPageUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				currentPageUrl = url;

				try {
					URL urlTmp = new URL(url);
					String path = urlTmp.getPath();
					String host = urlTmp.getHost();

					// Only the authenticate path on the passport host triggers extraction. The
					// view is hidden first, and then the body's innerHTML is handed to the bridge.
					if (path.equals("/service/authenticate")
							&& host.equals("passport.example")) {
						Message message = new Message();
						message.what = HIDEN_WEBVIEW;
						myHandler.sendMessage(message);
						webViewAccount
								.loadUrl("javascript:window.login_action.login(document.getElementsByTagName('body')[0].innerHTML);");
					}
				} catch (Exception e) {
					// An unparsable URL hides the view and posts a failure, which shows a toast
					// and finishes the activity.
					Message message = new Message();
					message.what = HIDEN_WEBVIEW;
					myHandler.sendMessage(message);

					Message msg = new Message();
					msg.what = SHOW_LOGIN_FAILED;
					myHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}

			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
					String realm) {
			}
		});
	}

	/**
	 * Unlike the form login's handler, this one stores no user name and broadcasts an exit action
	 * before the login action.
	 */
	private void loginSucessHandler() {
		// 切换httpmanager
		HttpManager.recreateHttpManager(context);
		AutoSyncService.needLock = false;
		// 发送登录成功广播
		sendBroadcast(new Intent("com.sdo.note.activity.exit"));
		sendBroadcast(new Intent("com.sdo.note.login"));
		TabManagerActivity.showForLogin(context);
		MaiKuHttpApiV2.updateUserInfo(this);
		finish();

	}

	private void showToast(String msg) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		mToast.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_back_btn:
			hideSoftKeyboard(v);
			finish();
			break;

		default:
			break;
		}
	}

	private void hideSoftKeyboard(View _view) {
		if (_view != null && _view.getApplicationWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_view.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Applies the same path and host test as onPageFinished, but a null or malformed URL returns
	 * false instead of throwing.
	 */
	private static boolean isAuthenticatePage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		try {
			URL urlTmp = new URL(pageUrl);
			return "/service/authenticate".equals(urlTmp.getPath())
					&& "passport.example".equals(urlTmp.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static void show(Context _context, String type) {
		Intent intent = new Intent();
		intent.setClass(_context, OtherAccountActivity.class);
		intent.putExtra("type", type);
		_context.startActivity(intent);
	}

	class LoginInterface {
		@JavascriptInterface
		public void login(String html) {
			// Calls made while any page other than the authenticate page is current are ignored.
			if (!isAuthenticatePage(currentPageUrl)) {
				return;
			}
			JSONObject json;
			try {
				// The body's innerHTML must be a bare JSON object; any surrounding markup makes
				// parsing throw, which leads to the failure branch.
				json = new JSONObject(html);
				String token = json.getString("token");
				String sndaID = json.getString("userId");
				String userId = json.getString("userId");
				String nickname = json.getString("nickname");
				int logintimes = json.getInt("loginTimes");

				// Requires a non-empty token, userId and nickname. An empty nickname fails here,
				// although the token login only checks token and userId.
				if (token != null && !token.equals("") && sndaID != null && !sndaID.equals("")
						&& nickname != null && !nickname.equals("")) {
					// 正常登录
					Inote.instance.setUser(new User(token, nickname, userId));
					// 查看笔记
					int count = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
					if (count != 0) {
						MaiKuStorageV2.updateLocalNoteInfo2Remote();
					}

					// The two messages are handled in the order they are sent. The event is
					// reported and login_type is saved before EXIT runs loginSucessHandler and
					// finishes the activity.
					Message message = new Message();
					message.what = SHOW_LOGIN_SUCCESS;
					message.arg1 = logintimes;
					myHandler.sendMessage(message);

					Message msg = new Message();
					msg.what = EXIT;
					myHandler.sendMessage(msg);
				} else {
					// Hiding is posted before the failure, so the view is invisible by the time
					// the toast appears.
					Message message = new Message();
					message.what = HIDEN_WEBVIEW;
					myHandler.sendMessage(message);

					Message msg = new Message();
					msg.what = SHOW_LOGIN_FAILED;
					myHandler.sendMessage(msg);
					context.finish();
				}
			} catch (Exception e) {

				e.printStackTrace();
				Message message = new Message();
				message.what = HIDEN_WEBVIEW;
				myHandler.sendMessage(message);

				Message msg = new Message();
				msg.what = SHOW_LOGIN_FAILED;
				myHandler.sendMessage(msg);
				context.finish();
			}
		}
	}

}
