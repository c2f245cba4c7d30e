/*
 * Signs the user in by phone number through OpenAPI.mobileLogin, then trades the returned token
 * for an app session. loginByPhoneNumber requires a SIM card, shows a modal progress dialog and
 * starts the mobile login. On success, its callback runs LoginMaikuOA with the token, which calls
 * MaiKuHttpApiV2.userLoginOA, stores the user on Inote.instance and reports back to OpenAPI. A
 * task result of 0 leads to loginSucessHandler, while 1 dismisses the dialog with a failure toast.
 * The context must be an Activity, because it is cast to one for the dialog checks and finish().
 */
package com.quararex.inote.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.MobileLoginCallBack;

public class PhoneNumberLoginUntils {

    private static final int DIALOG_LOGIN = 0;
    private Context mContext = null;
    private ProgressDialog loginDialog = null;
    private Toast mToast;

    public PhoneNumberLoginUntils(Context context) {
        this.mContext = context;
    }
    
    /**
     * Cancels the previous toast so a new message replaces it instead of queuing behind it.
     */
    private void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(mContext, msg,
                Toast.LENGTH_LONG);
        mToast.show();
    }

    public void loginByPhoneNumber() {

        if (!IOUtil.hasSIMCard(mContext)) {
            showToast(mContext.getString(R.string.not_find_simcard_tip));
            return;
        }

        showDialog(DIALOG_LOGIN);
        OpenAPI.mobileLogin(new MobileLoginCallBack() {
            @Override
            public void callBack(int error, String type, final String token) {

                // Error 0 hands the token to LoginMaikuOA, and the dialog stays up until that task
                // ends. Any other code reports failure and dismisses the dialog. Only the three
                // listed codes show a toast, so other errors close silently.
                if (error == 0) {
                    new LoginMaikuOA().execute(token);
                    OpenAPI.loginFeedBack(mContext, true, 0, token);
                } else {
                    OpenAPI.loginFeedBack(mContext, false, error, "");
                    loginDialog.dismiss();
                    if (error == -10801003 || error == -10801304) {
                    	showToast("网络异常");
                    }
                    if (-10256311 == error) {
                    	showToast("手机注册失败");
                    }
                }
            }
        }, false, mContext, null);
    }

    /**
     * Runs on the UI thread after LoginMaikuOA returns 0. It stores login_type 1 and sets
     * lastUserName to the SIM line number, or to the fixed label when that number has no text. If
     * reading the number throws, lastUserName is left unchanged and login continues.
     */
    private void loginSucessHandler() {
        HttpManager.recreateHttpManager(mContext);
        AutoSyncService.needLock = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putInt("login_type", 1).commit();
        try {
            String phone_number = getMyPhoneNumber();
            if (StringUtil.hasText(phone_number)) {
                sp.edit().putString("lastUserName", phone_number).commit();
            } else {
                sp.edit().putString("lastUserName", "手机账号").commit();
            }
        } catch (Exception e) {

        }
        removeDialog();
        TabManagerActivity.showForLogin(mContext);

        mContext.sendBroadcast(new Intent("com.sdo.note.login"));
        
        MaiKuHttpApiV2.updateUserInfo(mContext);
        
        ((Activity)mContext).finish();
    }

    /**
     * Returns 0 when a token and userId came back, and 1 on any failure. userLoginOA is tried a
     * second time if the first call throws.
     */
    private class LoginMaikuOA extends UserTask<String, Void, Integer> {
        @Override
        public Integer doInBackground(String... params) {
            int ret = 0;
            Json json = null;

            try {
                json = MaiKuHttpApiV2.userLoginOA(params[0]);
            } catch (Exception e) {
                // Only the second failure ends the task with 1.
                try { // 重试一次
                    json = MaiKuHttpApiV2.userLoginOA(params[0]);
                    e.printStackTrace();
                } catch (Exception e2) {
                    ret = 1;
                    e2.printStackTrace();
                    return ret;
                }
            }

            // Any exception while reading the response, including a null json, is caught by the
            // outer handler and counts as failure.
            try {
                String token = json.getString("token");
                String userId = json.getString("userId");
                String nickName = json.getString("nickname");
                if (StringUtil.hasText(token) && StringUtil.hasText(userId)) {
                    AutoSyncService.needLock = false;
                    Inote.instance.setUser(new User(token, nickName, userId));
                    // Notes held under the offline user id, deleted ones included, trigger
                    // updateLocalNoteInfo2Remote once the new user is set.
                    int notesLocalCount = MaiKuStorageV2.getNoteTotalCountWithDelete(User.OFFLINE_USER_ID);
                    if (notesLocalCount > 0) {
                        MaiKuStorageV2.updateLocalNoteInfo2Remote();
                    }
                } else
                    ret = 1;
                
                // Feedback to OpenAPI is best effort. A missing data.accessToken or resultCode is
                // only logged and does not change ret.
                try {
                    String accessToken = json.getJson().getJSONObject("data").getString("accessToken");
                    int errorCode = json.getInt("resultCode");
                    OpenAPI.loginFeedBack(mContext, ret == 0, errorCode, accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ret = 1;
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public void onPostExecute(Integer result) {
            // doInBackground only produces 0 or 1, so the default branch is never taken.
            switch (result) {
                case 0:
                    loginSucessHandler();
                    break;
                case 1:
                    loginDialog.dismiss();
                    showToast("登录失败,请检查您的网络");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The line number may be null or empty. The caller checks it with StringUtil.hasText and
     * catches any exception.
     */
    private String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }

    /**
     * A new dialog is built only if the activity is not finishing and there is either no dialog or
     * one that is not showing. A dialog that is already showing is kept.
     */
    private void showDialog(int id) {
        switch (id) {
            case DIALOG_LOGIN:
                if (loginDialog == null && !((Activity) mContext).isFinishing() || loginDialog != null && !loginDialog.isShowing() && !((Activity) mContext).isFinishing()) {
                    loginDialog = new ProgressDialog(mContext);
                    loginDialog.setMessage(mContext.getString(R.string.sync_logining));
                    loginDialog.setIndeterminate(true);
                    loginDialog.setCancelable(false);
                    loginDialog.show();
                } 
                break;

            default:
                break;
        }
    }

    /**
     * The reference is cleared even when the dialog is not dismissed because the activity is
     * finishing. Then showDialog builds a fresh one next time.
     */
    private void removeDialog() {
        if (loginDialog != null && loginDialog.isShowing() && !((Activity) mContext).isFinishing()) {
            loginDialog.dismiss();
        }
        loginDialog = null;
    }
}
