/*
 * Runs the registration screen, which offers email sign-up through EmailRegisterActivity or phone
 * sign-up through OpenAPI.mobileLogin. A successful phone login passes its result data to the
 * background task LoginMaikuOA. That task logs in to the note server, stores the User on
 * Inote.instance, and returns 0 for success, 1 for success with local notes present, or 2 for
 * failure. onPostExecute then finishes the login, asks whether to upload local notes, or shows an
 * error toast. Every success path ends in loginSucessHandler, which records the user type, sends
 * login broadcasts, opens the tab screen and closes this one. Dialogs are built on demand through
 * onCreateDialog by id.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.MobileLoginCallBack;

/**
 * 用户注册登录界面
 * 
 */

public class RegisterActivity extends ExitActivityParent implements
		View.OnClickListener {

	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog builds the matching dialog for
	 * each.
	 */
	final private static int DIALOG_LOGIN = 0;
	final private static int QUICK_REGISTER = 1;
	final private static int DIALOG_LOADING = 3;
	final private static int DIALOG_UPLOAD_LOCAL = 4;
	private final Activity context = this;
	private Toast mToast;
	private Button nav_back_btn;
	private RelativeLayout relEmailRegister, relPhoneRegister;
	private TextView txtEmailRegisterIcon, txtEmailRegisterHint,
			txtPhoneRegisterIcon, txtPhoneRegisterHint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initView();
		// Gives showToast a toast to cancel on its first call.
		mToast = new Toast(this);

		// Any exception from init is swallowed, so the screen still opens.
		try {
			OpenAPI.init(context);
		} catch (Exception e) {
		}

	}

	/**
	 * 初始化布局
	 * 
	 */
	private void initView() {
		nav_back_btn = (Button) findViewById(R.id.nav_back_btn);
		nav_back_btn.setOnClickListener(this);

		relEmailRegister = (RelativeLayout) findViewById(R.id.relEmailRegister);
		relEmailRegister.setOnClickListener(this);

		relPhoneRegister = (RelativeLayout) findViewById(R.id.relPhoneRegister);
		relPhoneRegister.setOnClickListener(this);

	}

	public static void show(Context _context) {
		Intent intent = new Intent();
		intent.setClass(_context, RegisterActivity.class);
		_context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_back_btn:
			finish();
			break;
		case R.id.relEmailRegister:
			EmailRegisterActivity.show(this);
			break;
		case R.id.relPhoneRegister:
			registerAccountBySMS();
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGIN:
			dialog = new ProgressDialog(context);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.sync_logining));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;

		case DIALOG_UPLOAD_LOCAL:
			dialog = new MKAlertDialogBuilder(RegisterActivity.this)
					.setMessage(getString(R.string.sync_local_note_tip))
					.setPositiveButton(R.string.alert_sync,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									MaiKuStorageV2
											.updateLocalNoteInfo2Remote();
									loginSucessHandler();
								}
							})
					.setNegativeButton(R.string.alert_sync_no,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									loginSucessHandler();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							loginSucessHandler();
						}
					}).create();
			break;
		case DIALOG_LOADING:
			dialog = new ProgressDialog(context);
			((ProgressDialog) dialog).setMessage(getString(R.string.sync_logining));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		}

		return dialog;
	}

	private void registerAccountBySMS() {
		// Without a SIM card only a toast is shown, and no dialog or login starts.
		if (!IOUtil.hasSIMCard(context)) {
			showToast(getString(R.string.not_find_simcard_tip));
		} else {
			// The spinner stays up until the callback fails or LoginMaikuOA finishes, and both
			// paths remove it.
			showDialog(RegisterActivity.DIALOG_LOGIN);
			OpenAPI.mobileLogin(new MobileLoginCallBack() {
				@Override
				public void callBack(int resultCode, String resultMessage,
						String resultData) {
					// Code 0 is success, and resultData carries the token for the server login.
					// Other codes report failure to OpenAPI. Only the two codes checked below get
					// a specific toast, and any other code gets none.
					if (resultCode == 0) {
						// 成功并异步获取token
						new LoginMaikuOA().execute(resultData);
						OpenAPI.loginFeedBack(RegisterActivity.this, true, 0,
								resultData);
					} else {
						OpenAPI.loginFeedBack(RegisterActivity.this, false,
								resultCode, "");
						removeDialog(RegisterActivity.DIALOG_LOGIN);
						if (-10801003 == resultCode) {
							showToast("网络异常");
						}
						if (-10256311 == resultCode) {
							showToast("手机注册失败");
						}
					}
				}
			}, false, context, null);
		}
	}

	/**
	 * Result codes: 0 means logged in with no local notes, 1 means logged in with local notes to
	 * offer for upload, and 2 means failure.
	 */
	private class LoginMaikuOA extends UserTask<String, Void, Integer> {

		@Override
		public Integer doInBackground(String... token) {
			int successOrFail = 0;
			Json user;
			try {
				// Retries once. If the second attempt succeeds, the first exception is only
				// printed, and if both fail the result is 2.
				user = MaiKuHttpApiV2.userLoginOA(token[0]);
			} catch (Exception e) {
				// 尝试2次
				try {
					user = MaiKuHttpApiV2.userLoginOA(token[0]);
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
					return 2;
				}
			}
			try {
				// Counts all stored notes, deleted ones included. Any non-zero count marks the
				// result 1, though a later failure can still turn it into 2.
				int allNoteCount = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
				if (allNoteCount != 0) {
					successOrFail = 1;
				}
				String tokenTmp = user.getString("token");
				String userId = user.getString("userId");
				String nickname = user.getString("nickname");
				// Both token and user id are required before the user is stored. The nickname may
				// be empty.
				if (StringUtil.hasText(tokenTmp) && StringUtil.hasText(userId)) {
					AutoSyncService.needLock = false;// 用户成功登陆后不需要获取验证码
					Inote.instance.setUser(new User(tokenTmp, nickname, userId));
				} else {
					successOrFail = 2;
				}
				// Reporting the login result back to OpenAPI is best effort, so a failure here is
				// printed and does not change the result.
				try {
					String openapitoken = user.getJson().getJSONObject("data").getString("accessToken"); 
					int resultCode = user.getInt("resultCode");
					OpenAPI.loginFeedBack(context, successOrFail != 2, resultCode,openapitoken);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// Any failure while reading the login response or the note count makes the result
				// 2.
				e.printStackTrace();// 如果未联网 给与提示
				successOrFail = 2;// 默认为登录错误
			}

			return successOrFail;
		}

		@Override
		public void onPostExecute(Integer ret) {
			// The spinner is removed before any result is handled, so it never stays up after the
			// task ends.
			removeDialog(DIALOG_LOGIN);
			switch (ret) {
			case 0: {
				loginSucessHandler();
				break;
			}
			case 1: {
				// Announces the login before asking about upload. loginSucessHandler sends the
				// same broadcast again afterwards.
				sendBroadcast(new Intent("com.sdo.note.login"));
				showDialog(DIALOG_UPLOAD_LOCAL);
				break;
			}
			case 2: {
				showToast("登录失败,请检查您的网络");
				break;
			}
			default:
				break;
			}

		}

	}

	/**
	 * 注册登录成功的处理
	 */
	private void loginSucessHandler() {
		// Order matters here. The HTTP manager is rebuilt for the new session, then the user type
		// is saved and the lock is lowered before the broadcasts and the tab screen launch. The
		// phone number and user info are updated afterwards, and this screen closes last.
		HttpManager.recreateHttpManager(context);
		Inote.userType = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putInt("userType", Inote.userType).commit();

		AutoSyncService.needLock = false;// 用户成功登陆后不需要获取验证码
		sendBroadcast(new Intent("com.sdo.note.activity.exit"));
		sendBroadcast(new Intent("com.sdo.note.login"));
		TabManagerActivity.showForLogin(context);
		// If reading the phone number throws, finish is called early, but the remaining steps
		// still run.
		try {
			String phoneNumber = getMyPhoneNumber();
			if (StringUtil.hasText(phoneNumber)) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				sp.edit().putString("lastUserName", phoneNumber).commit();
			}
		} catch (Exception e) {
			finish();
		}
		// 更新用户信息
		MaiKuHttpApiV2.updateUserInfo(context);
		removeDialog(DIALOG_LOADING);
		finish();
	}

	private String getMyPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string, which the hasText check above guards
		// against.
		return mTelephonyMgr.getLine1Number();
	}

	void showToast(String str) {
		// Cancels the previous toast so a new message replaces it instead of queuing behind it.
		if (null != mToast) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, str, Toast.LENGTH_LONG);

		mToast.show();
	}

	private void quickRegister() {
		if (!IOUtil.hasSIMCard(context)) {
			showToast(context.getString(R.string.not_find_simcard_tip));
		}
	}

}
