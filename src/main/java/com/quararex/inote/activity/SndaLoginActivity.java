/*
 * Signs a user in with an account name and password in two asynchronous steps. OpenAPI.pwdLogin
 * checks the credentials and reports to pwdLoginCallBack, which on success passes the returned OA
 * token to LoginMaikuOA to get an app session in the background. The loading dialog stays up from
 * the button press until the callback reports a failure or onPostExecute handles the 0 or 1
 * result. On success the user is set on Inote.instance, the typed name is saved for prefill, and
 * the tab screen opens before this screen finishes.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.PwdLoginCallBack;

import org.json.JSONObject;

import java.util.Date;

public class SndaLoginActivity extends Activity implements View.OnClickListener {
	public static final int DIALOG_LOGIN = 1;
	/**
	 * Id of the indeterminate, non-cancelable progress dialog built in onCreateDialog and shown
	 * while login runs.
	 */
	private static final int DIALOG_LOADING = 0;

	private EditText editUserName = null;
	private EditText editPassword = null;
	private Button actionBtn;
	/**
	 * Last toast shown, kept so showToast can cancel it and a new message replaces the old one
	 * instead of waiting behind it.
	 */
	private Toast mToast;
	private TextView txtFindPWD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_sdo);
		initViews();
	}

	// 初始化视图
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);

		actionBtn = (Button) findViewById(R.id.btnLogin);
		actionBtn.setOnClickListener(this);

		txtFindPWD = (TextView) findViewById(R.id.txtFindPWD);
		txtFindPWD.setOnClickListener(this);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Both keys are written by loginSucessHandler; the defaults give an empty name and type 0,
		// and type 0 skips the prefill.
		String lastAccountName = sp.getString("lastUserName", "");
		int type = sp.getInt("login_type", 0);

		editUserName = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);
		// Prefill only when the last login came through this screen (login_type 1) and the stored
		// name is not one of the two other-account labels.
		if (type == 1 && lastAccountName != null
				&& !lastAccountName.equals(getString(R.string.other_accounts_sina))
				&& !lastAccountName.equals(getString(R.string.other_accounts_QQ)))
			editUserName.setText(lastAccountName);

		editUserName.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			hideSoftKeyboard();
			this.finish();
			break;
		case R.id.btnLogin:
			hideSoftKeyboard();
			LogAnalysisHelper.addActionLogItem("RegisterButtonClick");

			String username = editUserName.getText().toString();
			String password = editPassword.getText().toString();

			// The network check runs before the empty-field check; a name or password of only
			// spaces counts as empty, but the untrimmed values are sent.
			if (!Inote.isConnected()) {
				showToast(getString(R.string.check_network_tip));
				return;
			}

			if (username.trim().equals("") || password.trim().equals("")) {
				showToast(getString(R.string.login_property_miss_error));
				return;
			}

			UIUtil.hideKeyboardWithEditText(editUserName, this);
			UIUtil.hideKeyboardWithEditText(editPassword, this);

			// Removed in pwdLoginCallBack on failure, or in onPostExecute on either result, so
			// each ending path closes it.
			showDialog(DIALOG_LOADING);

			// The result arrives later in pwdLoginCallBack.callBack, not on return.
			OpenAPI.pwdLogin(pwdLoginCallBack, username, password, false, false, SndaLoginActivity.this, null);

			break;

		case R.id.txtFindPWD:

			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://pwd.example/ptinfo/safecenter/GetPwd/ChgPwdStepInputAcc.aspx?pwdchoose=findpwd"));
			startActivity(browserIntent);
			break;

		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips hiding when the field is null or not attached to a window, since there is then no
		// window token to pass.
		if (editUserName != null && editUserName.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(editUserName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Called from onPostExecute on the UI thread after the user is set. The broadcasts go out
	 * first, and the HTTP manager is rebuilt after the new session exists. needLock is cleared
	 * before the tab screen opens.
	 */
	private void loginSucessHandler() {

		sendBroadcast(new Intent("com.sdo.note.login"));
		sendBroadcast(new Intent("com.sdo.note.activity.exit"));

		HttpManager.recreateHttpManager(this);

		UIUtil.hideKeyboardWithEditText(editUserName, this);
		UIUtil.hideKeyboardWithEditText(editPassword, this);

		String name = editUserName.getText().toString();
		// Only a non-empty name is saved; login_type 1 is what makes initViews prefill this name
		// next time.
		if (StringUtil.hasText(name)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lastUserName", name);
			editor.putInt("login_type", 1);

			editor.commit();
		}

		AutoSyncService.needLock = false;
		removeDialog(DIALOG_LOADING);
		TabManagerActivity.showForLogin(this);
		this.overridePendingTransition(R.anim.in_from_left_to_right, R.anim.out_from_left_to_right);

		MaiKuHttpApiV2.updateUserInfo(this);
		finish();

	}

	private void showToast(String str) {
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		mToast.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LOADING is built; any other id returns null.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.sync_logining));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Not cancelable, so back cannot close it while a request is still pending.
			dialog.setCancelable(false);
			break;

		}

		return dialog;
	}

	PwdLoginCallBack pwdLoginCallBack = new PwdLoginCallBack() {

		@Override
		public void eKeyCallBack(int resultCode, String resultMsg, String userID, String act) {

		}

		@Override
		public void eCardCallBack(int resultCode, String resultMsg, String cardNum, String[] codes) {

		}

		@Override
		public void callBack(int resultCode, String resultMsg, String oaToken) {
			// Code 0 means the credentials were accepted: the dialog stays up while LoginMaikuOA
			// runs. Any other code closes the dialog; two specific codes get their own messages,
			// and every other code gets a generic retry message.
			if (resultCode == 0) {
				new LoginMaikuOA().execute(oaToken);// 麦库登录
			} else {
				removeDialog(DIALOG_LOADING);

				if (resultCode == -10332102) {
					showToast("您输入的盛大通行证不存在,请确认后重新输入");
				} else if (resultCode == -10332103) {
					showToast("您输入的盛大通行证和密码不匹配,请确认后重新输入");
				} else {
					showToast("登录服务器失败,请重试");
				}
			}
		}
	};

	/**
	 * Gets an app session for the OA token in args[0] off the UI thread and returns only 0
	 * (success) or 1 (failure) to onPostExecute.
	 */
	private class LoginMaikuOA extends UserTask<String, Void, Integer> {
		@Override
		public Integer doInBackground(String... args) {
			// 麦库登录
			Json json = null;

			int result = 1;// 0 success

			boolean loginSucceeded = false;
			int resultCode = 0;

			// A failed request is retried once; if the retry also throws, 1 is returned at once
			// and no feedback is sent.
			try {
				json = MaiKuHttpApiV2.userLoginOA(args[0]);
			} catch (Exception e) {
				try {
					json = MaiKuHttpApiV2.userLoginOA(args[0]);
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
					return 1;
				}
			}

			String oaToken = null;
			try {
				// If any of these reads throws, the outer catch sets result to 1 and the feedback
				// block is skipped.
				String token = json.getString("token");
				String userId = json.getString("userId");
				String nickName = json.getString("nickname");
				if (!StringUtil.hasText(token) || !StringUtil.hasText(userId)) {
					result = 1;
				} else {
					result = 0;
					AutoSyncService.needLock = false;
					Inote.instance.setUser(new User(token, nickName, userId));
					// The count is taken with a last sync time of "-1"; updateLocalNoteInfo2Remote
					// runs only when it is nonzero.
					String lastSyncTime = "-1";
					int totalLocalNoteCount = MaiKuStorageV2.getNoteTotalCountWithDelete(lastSyncTime);
					if (totalLocalNoteCount != 0) {
						MaiKuStorageV2.updateLocalNoteInfo2Remote();
					}
				}

				// Feedback has its own try, so a failure here leaves result unchanged. Feedback is
				// also sent when the token or userId was empty.
				try {
					JSONObject js = json.getJson();
					js = js.getJSONObject("data");
					// The feedback call uses the accessToken from the response's data object, not
					// the OA token passed in as args[0].
					oaToken = js.getString("accessToken");
					resultCode = json.getInt("resultCode");
					loginSucceeded = (result == 0);
					OpenAPI.loginFeedBack(SndaLoginActivity.this, loginSucceeded, resultCode, oaToken);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = 1;
			}

			return result;
		}

		@Override
		public void onPostExecute(Integer result) {
			// For 0, a login action is reported, userType 0 is saved, and loginSucessHandler runs.
			// For 1, the dialog closes and a network failure message appears.
			switch (result) {
			case 0:
				UserAction userAction = new UserAction("user.login", "snda", new Date());
				DataReporter.getInstance().reportData(false, userAction);
				Inote.userType = 0;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SndaLoginActivity.this);

				// userType is kept both in the static Inote.userType and in preferences, so the
				// value is still there when the app starts again.
				pref.edit().putInt("userType", Inote.userType).commit();

				loginSucessHandler();
				break;
			case 1:
				removeDialog(DIALOG_LOADING);
				showToast("登录失败,请检查您的网络");
				break;
			}
		}
	}
}
