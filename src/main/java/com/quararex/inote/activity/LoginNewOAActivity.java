/*
 * Runs sign-in from one screen. The account-and-password form runs LoginTask, and the other
 * buttons hand off to SMS login, a separate passport activity, or the web login in
 * OtherAccountActivity. A passport token that arrives through pwdLoginCallBack goes to
 * LoginMaikuOA, which exchanges it for an app session and returns a status of 0, 1 or 2 to the UI
 * thread. Successful paths end in loginSucessHandler, which broadcasts the login, rebuilds the
 * HTTP manager, remembers the user name and opens the main tabs. The non-cancelable loading dialog
 * is cleared by the failing callback branch or by each task's onPostExecute.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.PhoneNumberLoginUntils;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.PwdLoginCallBack;

import java.net.URLEncoder;
import java.util.Date;

/**
 * @description 登录界面
 * 
 */
public class LoginNewOAActivity extends ExitActivityParent implements
		View.OnClickListener {
	/**
	 * Dialog ids handled by onCreateDialog; the values only need to be distinct within this
	 * activity.
	 */
	public static final int DIALOG_LOGIN = 2;
	private static final int DIALOG_UPLOAD_LOCAL = 0;
	private static final int DIALOG_LOADING = 1;
	private final Activity context = this;
	private EditText editUserName = null;
	private EditText editPassword = null;
	private TextView txtFindPWD;
	private Button actionBtn;
	private Button btnQQ;
	private Button btnWeiBo;
	private Button btnSnda;
	private Button btnSms;// 短信登录
	private Toast mToast;
	/**
	 * Receives the passport password-login result. Code 0 carries a token that LoginMaikuOA
	 * exchanges for an app session. Any other code clears the loading dialog; two specific codes
	 * get their own messages and everything else gets a generic retry message.
	 */
	PwdLoginCallBack pwdLoginCallBack = new PwdLoginCallBack() {
		@Override
		public void callBack(int loginCode, String errorMsg, String token) {
			if (loginCode == 0) {
				new LoginMaikuOA().execute(token);
			} else {
				removeDialog(DIALOG_LOADING);
				if (loginCode == -10332102) {
					showToast("您输入的盛大通行证不存在,请确认后重新输入");
				} else if (loginCode == -10332103) {
					showToast("您输入的盛大通行证和密码不匹配,请确认后重新输入");
				} else {
					showToast("登录服务器失败,请重试");
				}
			}
		}

		@Override
		public void eKeyCallBack(int i, String eKeyAccount, String eKeyNickName,
				String eKeyUid) {

		}

		@Override
		public void eCardCallBack(int i, String cardNo, String exData,
				String[] str) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		// 其它帐号登录
		try {
			// Any exception from initialising the passport SDK is swallowed, so the login form
			// still opens if initialisation fails.
			OpenAPI.init(context);
		} catch (Exception e) {
		}
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_back).setOnClickListener(this);

		actionBtn = (Button) findViewById(R.id.btnLogin);
		actionBtn.setOnClickListener(this);
		txtFindPWD = (TextView) findViewById(R.id.txtFindPWD);
		txtFindPWD.setOnClickListener(this);
		btnQQ = (Button) findViewById(R.id.btnQQ);
		btnQQ.setOnClickListener(this);
		btnWeiBo = (Button) findViewById(R.id.btnSina);
		btnWeiBo.setOnClickListener(this);
		btnSnda = (Button) findViewById(R.id.btnSnda);
		btnSnda.setOnClickListener(this);
		btnSms = (Button) findViewById(R.id.btnSms);
		btnSms.setOnClickListener(this);
		// The last name is prefilled only when login_type is 0, which loginSucessHandler writes.
		// After a third-party login (types 2 or 3, stored by OtherAccountActivity), or when the
		// name equals one of the two third-party labels, the field stays empty.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String lastAccountName = sp.getString("lastUserName", "");
		int type = sp.getInt("login_type", 0);
		// load last accounts
		editUserName = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);

		if (type == 0
				&& lastAccountName != null
				&& !lastAccountName.equals(getString(R.string.other_accounts_sina))
				&& !lastAccountName.equals(getString(R.string.other_accounts_QQ))) {
			editUserName.setText(lastAccountName);
		}
		editUserName.requestFocus();
	}

	/**
	 * Dialogs are built lazily for showDialog, and removeDialog discards them, so the next
	 * showDialog rebuilds them. Every choice in the upload prompt, including cancel, ends in
	 * loginSucessHandler; only the positive button first pushes local note info to the remote.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_UPLOAD_LOCAL:
				dialog = new MKAlertDialogBuilder(this).setMessage(getString(R.string.sync_local_note_tip))
						.setPositiveButton(R.string.alert_sync, new View.OnClickListener() {
							public void onClick(View v) {
								MaiKuStorageV2.updateLocalNoteInfo2Remote();
								loginSucessHandler();
							}
						})
						.setNegativeButton(R.string.alert_sync_no, new View.OnClickListener() {
							public void onClick(View v) {
								loginSucessHandler();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								loginSucessHandler();
							}

						})
						.create();
				break;
			case DIALOG_LOADING:
				dialog = new ProgressDialog(context);
				ProgressDialog pd = (ProgressDialog) dialog;
				pd.setMessage(getString(R.string.sync_logining));
				pd.setIndeterminate(true);
				// Not cancelable, so the user cannot dismiss it; it blocks the screen until a task
				// or the callback removes it.
				pd.setCancelable(false);
				break;
			case DIALOG_LOGIN:

				break;
		}
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSms:
			if (Inote.isConnected()) {
				PhoneNumberLoginUntils phoneNumberLoginUntils = new PhoneNumberLoginUntils(this);
				phoneNumberLoginUntils.loginByPhoneNumber();
			} else {
				showToast("登录失败,请检查您的网络");
			}
			break;
		case R.id.btnSnda: // 盛大
			Intent intent = new Intent();
			intent.setClass(this, SndaLoginActivity.class);
			startActivity(intent);
			break;
		case R.id.btnQQ: // QQ
			OtherAccountActivity.show(context, "qq");
			break;
		case R.id.btnSina:// 新浪微博
			OtherAccountActivity.show(context, "sinawap");
			break;

		case R.id.btn_back:
			hideSoftKeyboard();
			finish();
			break;

		case R.id.btnLogin: // maiku account
			// Hides the keyboard before validation, so error toasts are not covered by the input
			// method.
			hideSoftKeyboard();
			LogAnalysisHelper.addActionLogItem("RegisterButtonClick");
			String username = editUserName.getText().toString();
			String password = editPassword.getText().toString();
			if (!Inote.isConnected()) {
				showToast(getString(R.string.check_network_tip));
				return;
			}

			// The empty check uses trimmed text, but the untrimmed values are sent. For example, "
			// " is rejected, while " pw " is sent with its spaces.
			if (username.trim().equals("") || password.trim().equals("")) {
				showToast(getString(R.string.login_property_miss_error));
				return;
			}

			new LoginTask().execute(new String[] { username, password });
			break;
		case R.id.txtFindPWD:
			// 打开网页
			Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://passport.example/account/forgetpassword"));
			startActivity(browserIntent);
			break;
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is null when the field is not attached, and in that case hiding is
		// skipped.
		if (editUserName != null && editUserName.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(editUserName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Common end point for the form login, the token login and every choice in the upload prompt.
	 * All its callers run on the UI thread, and it finishes this activity after opening the main
	 * tabs.
	 */
	private void loginSucessHandler() {
		// 发送登录成功广播
		sendBroadcast(new Intent("com.sdo.note.login"));
		// 切换httpmanager
		HttpManager.recreateHttpManager(context);
		// 隐藏键盘
		UIUtil.hideKeyboardWithEditText(editUserName, context);
		UIUtil.hideKeyboardWithEditText(editPassword, context);
		// 记住用户名
		String name = editUserName.getText().toString();
		// Only a non-empty name is remembered; it is stored with login_type 0 so that initView
		// prefills it next time.
		if (StringUtil.hasText(name)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lastUserName", name);
			editor.putInt("login_type", 0); // 使用迈库账户
			editor.commit();
		}
		MaiKuHttpApiV2.updateUserInfo(context);
		AutoSyncService.needLock = false;
		removeDialog(DIALOG_LOADING);
		TabManagerActivity.showForLogin(context);
		overridePendingTransition(R.anim.in_from_left_to_right, R.anim.out_from_left_to_right);
		finish();
	}

	public static void show(Context _context, boolean isRegister) {
		Intent intent = new Intent();
		intent.setClass(_context, LoginNewOAActivity.class);
		intent.putExtra("isRegister", isRegister);
		_context.startActivity(intent);
	}

	private void showToast(String msg) {
		// Cancels the previous toast first, so a new message replaces the old one instead of
		// queueing behind it.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		mToast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 用通行证 token 登录
	 */
	private class LoginMaikuOA extends UserTask<String, Void, Integer> {
		/**
		 * Returns 0 for a normal login, 1 when the local note count is non-zero, and 2 on failure.
		 * The token check runs after the note check, so 2 overrides 1. For example, 3 local notes
		 * with a valid token and userId gives 1, while the same notes with an empty userId give 2.
		 * Any exception also gives 2.
		 */
		@Override
		public Integer doInBackground(String... params) {
			int status = 0;
			try {
				Json json = null;
				try {
					// The request is retried once if the first attempt throws. A second failure
					// reaches the outer catch and yields status 2.
					json = MaiKuHttpApiV2.userLoginOA(params[0]);
				} catch (Exception e) {
					json = MaiKuHttpApiV2.userLoginOA(params[0]);
					e.printStackTrace();
				}
				// 查看笔记
				int count = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
				if (count != 0) { // 存在本地笔记
					status = 1;
				}
				// 用户名密码正确与否
				String token = json.getString("token");
				String userId = json.getString("userId");
				String nickname = json.getString("nickname");
				if (StringUtil.hasText(token) && StringUtil.hasText(userId)) {
					// 正常登录
					AutoSyncService.needLock = false;
					Inote.instance.setUser(new User(token, nickname, userId));
				} else {
					status = 2;
				}

				// 通知OA登录结果
				try {
					// The passport SDK is told the outcome (success unless status is 2), together
					// with resultCode and the access token. A failure while reading these is only
					// logged and does not change status.
					String oaToken = json.getJson().getJSONObject("data").getString("accessToken");
					int ierror = json.getInt("resultCode");
					OpenAPI.loginFeedBack(context, status != 2, ierror, oaToken);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {
				status = 2;
				e.printStackTrace();
			}

			// 0) 正常登录 1) 存在本地笔记 2) 登录失败
			return status;
		}

		@Override
		public void onPostExecute(Integer result) {
			removeDialog(DIALOG_LOADING);
			// Status 1 broadcasts the login but defers loginSucessHandler until the user answers
			// the upload prompt. Status 2 only shows a toast, and the activity stays open for
			// another try.
			switch (result) {
			case 0: // 正常登录
				UserAction userAction = new UserAction("user.login", "snda", new Date());
				DataReporter.getInstance().reportData(false, userAction);
				// userType 0 marks a login through a passport token; LoginTask stores 1 for the
				// email form. The value is persisted so it survives restarts.
				Inote.userType = 0;
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				setting.edit().putInt("userType", Inote.userType).commit();
				loginSucessHandler();
				break;
			case 1: // Dialog
				sendBroadcast(new Intent("com.sdo.note.login"));
				showDialog(DIALOG_UPLOAD_LOCAL);
				break;
			case 2:
				showToast("登录失败,请检查您的网络");
				break;
			}
		}

		private void saveUserInfo() {

		}

	}

	/**
	 * 邮箱帐号登录
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Starts at -1, but every path sets 0 or 1 before returning.
			int result_status = -1;
			try {
				// Both values use the one-argument URLEncoder.encode, so "a+b@c" is sent as
				// "a%2Bb%40c". The server reports success through errorCode, not resultCode.
				Json json = MaiKuHttpApiV2.userLoginOwnerOA("email", URLEncoder.encode(params[0]), URLEncoder.encode(params[1]));

				int ierror = json.getInt("errorCode");
				if (ierror == 0) {
					result_status = 0;
					String token = json.getString("token");
					String userId = json.getString("userId");
					String nickname = json.getString("nickname");
					Inote.instance.setUser(new User(token, nickname, userId));
					// Local notes are pushed to the remote at once, without the prompt the token
					// login shows. Here status 1 therefore means only failure.
					int count = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
					if (count > 0) {
						MaiKuStorageV2.updateLocalNoteInfo2Remote();
					}
				} else {
					result_status = 1;
				}
			} catch (ApiRequestErrorException aree) {
				result_status = 1;
				Log.e("te", "te", aree);
			} catch (Exception ex) {
				result_status = 1;
			}
			return result_status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case 0:
				// 登录成功
				UserAction userAction = new UserAction("user.login", "email", new Date());
				DataReporter.getInstance().reportData(false, userAction);
				Inote.userType = 1;
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				setting.edit().putInt("userType", Inote.userType).commit();
				loginSucessHandler();
				break;
			case 1:
				// 登录失败
				showToast(context.getString(R.string.login_error_oa));
				removeDialog(DIALOG_LOGIN);
				break;
			}
			// Runs after both cases, so the loading dialog is cleared even after
			// loginSucessHandler has finished the activity.
			removeDialog(DIALOG_LOADING);
		}
	}
}
