/*
 * Collects an email address and a password typed twice, checks them locally, then registers the
 * account on a background task. On success it logs in at once with the same credentials on a
 * second background task. Both tasks read the email and PWD1 fields that checkContent fills, so
 * checkContent must run before either task starts. A successful login stores the user and pushes
 * local note info when notes exist. It then saves preferences, broadcasts the exit and login
 * actions, opens the tab screen and finishes this one. The remaining buttons hand off to the SMS,
 * Snda, QQ and Sina sign-in screens.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.PhoneNumberLoginUntils;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;

import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailRegisterActivity extends
    SimpleBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_register);

        // Creates an empty Toast first, so showToast has an existing toast to cancel before it
        // shows the first real message.
        mToast = new Toast(this);
        initView();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Both checks guard the call, because getWindowToken returns null while the field is not
        // attached to a window.
        if (edtEmail != null && edtEmail.getWindowToken() != null)
            imm.hideSoftInputFromWindow(edtEmail.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Looks up the form fields and routes every clickable control to this activity's onClick. The
     * EditText fields must be set here before checkContent or hideSoftKeyboard read them.
     */
    private void initView() {
        findViewById(R.id.nav_back_btn).setOnClickListener(this);

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPWD1 = (EditText) findViewById(R.id.edtPWD1);
        edtPWD2 = (EditText) findViewById(R.id.edtPWD2);

        linSubmit = (LinearLayout) findViewById(R.id.linSubmit);
        linSubmit.setOnClickListener(this);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        btnSnda = (Button) findViewById(R.id.btnSnda);
        btnSnda.setOnClickListener(this);
        btnSina = (Button) findViewById(R.id.btnSina);
        btnSina.setOnClickListener(this);
        btnQQ = (Button) findViewById(R.id.btnQQ);
        btnQQ.setOnClickListener(this);
        btnSms = (Button) findViewById(R.id.btnSms);
        btnSms.setOnClickListener(this);
    }

    /**
     * Starts this screen from a context that is already an activity.
     */
    public static void show(Context _context) {
        Intent intent = new Intent();
        intent.setClass(_context, EmailRegisterActivity.class);
        _context.startActivity(intent);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the screen can be started from a context that is not an
     * activity, such as a service or the application.
     */
    public static void showNewTask(Context _context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(_context, EmailRegisterActivity.class);
        _context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.nav_back_btn:
            hideSoftKeyboard();
            finish();
            break;
        // The submit layout and the register button share one path. The task starts only after
        // checkContent has accepted the input and copied it into email and PWD1, which the task
        // then reads.
        case R.id.linSubmit:
        case R.id.btnRegister:
            if (checkContent()) {
                hideSoftKeyboard();
                new RegisterTask().execute();
            }
            break;
        case R.id.btnSms:
            // SMS login starts only when a connection is available; otherwise the user gets a
            // network error toast instead.
            if (Inote.isConnected()) {
                PhoneNumberLoginUntils phoneNumberLoginUntils = new PhoneNumberLoginUntils(
                    this);
                phoneNumberLoginUntils.loginByPhoneNumber();
            } else {
                showToast("登录失败,请检查您的网络");
            }

            break;
        case R.id.btnSnda:
            Intent intent = new Intent();
            intent.setClass(this, SndaLoginActivity.class);
            startActivity(intent);
            break;
        // Each other-account button passes its own type string to OtherAccountActivity.
        case R.id.btnQQ: {
            OtherAccountActivity.show(context, "qq");
            break;
        }
        case R.id.btnSina: {
            OtherAccountActivity.show(context, "sinawap");
            break;
        }
        default:
            break;
        }
    }

    /**
     * Copies the three fields into email, PWD1 and PWD2 and checks them in order: email not empty,
     * email accepted by checkEmail, both passwords not empty, passwords equal. The first failing
     * check shows its own toast and returns false, so each tap gives at most one message. For
     * example, a valid email with passwords "abc" and "abd" passes the first four checks and fails
     * on the mismatch.
     */
    private boolean checkContent() {
        boolean isLegal = false;
        email = edtEmail.getText().toString();
        PWD1 = edtPWD1.getText().toString();
        PWD2 = edtPWD2.getText().toString();
        if (email == null || email.equals("")) {
            showToast(context.getString(R.string.email_register_mail_empty));
            return isLegal;
        }
        if (!checkEmail(email)) {
            showToast(context
                    .getString(R.string.email_register_mail_invalid));
            return isLegal;
        }

        if (PWD1 == null || PWD1.equals("")) {
            showToast(context.getString(R.string.email_register_mailpwd1_empty));
            return isLegal;
        }

        if (PWD2 == null || PWD2.equals("")) {
            showToast(context.getString(R.string.email_register_mailpwd2_empty));
            return isLegal;
        }

        if (!PWD1.equals(PWD2)) {
            showToast(context.getString(R.string.email_register_mailpwddiff));
            return isLegal;
        }
        return true;
    }

    /**
     * Cancels any toast still on screen before showing the new one, so quick messages replace each
     * other instead of queueing.
     */
    void showToast(String string) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(context, string, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static boolean checkEmail(String email) {
        Pattern pattern = Pattern.compile("[\\w.+]+@(\\w+.)+[a-zA-Z]{2,3}");
        Matcher matcher = pattern.matcher(email);
        boolean isLegal = matcher.matches();
        return isLegal;
    }

    /**
     * Builds the dialogs for showDialog. Both IDs get the same indeterminate, non-cancelable
     * spinner with the sync_logining text, so the user cannot dismiss it while a task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_REGISTER:
            dialog = new ProgressDialog(context);
            ((ProgressDialog) dialog).setMessage(getString(R.string.sync_logining));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setCancelable(false);
            break;
        case DIALOG_LOGIN:
            dialog = new ProgressDialog(context);
            ((ProgressDialog) dialog).setMessage(getString(R.string.sync_logining));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setCancelable(false);
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Sends the registration request off the UI thread and reduces the outcome to a code for
     * onPostExecute: 1 when errorCode is 0, 2 for code 403, and 3 for any other code or exception.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the modal dialog before the request, so the form cannot be submitted again
            // while it runs.
            showDialog(DIALOG_REGISTER);
        }

        @Override
        public Integer doInBackground(Void... params) {
            // Starts at the generic failure value, so any path that sets nothing reports failure.
            int result = 3;
            try {
                int errorCode;
                // Email and password are URL-encoded before the call, and only the errorCode field
                // of the response decides the result.
                errorCode = MaiKuHttpApiV2.userEmailRegister(
                    URLEncoder.encode(email), URLEncoder.encode(PWD1)).getInt("errorCode");
                if (errorCode == 0) {

                    result = 1;
                } else if (errorCode == 403) {

                    result = 2;
                } else {

                    result = 3;
                }
            } catch (ApiRequestErrorException aree) {
                // The exception carries its code as a string. A 403 here is treated the same as a
                // 403 in a normal response.
                int errorCode = Integer.parseInt(aree.errorCode);
                if (errorCode == 403) {

                    result = 2;
                } else {

                    result = 3;
                }
            } catch (Exception e) {
                e.getStackTrace();
                result = 3;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // dismissDialog throws IllegalArgumentException when this activity instance never
            // showed that dialog, for example after the activity was recreated; the result is then
            // dropped.
            try {
                dismissDialog(DIALOG_REGISTER);
            } catch (IllegalArgumentException e) {
                return;
            }
            // A definite answer, success or 403, resets the retry counter, so a later failure
            // again gets one automatic retry.
            if (result != 3)
                mRegistTimes = 0;
            switch (result) {
            case 1:

                showToast(context
                        .getString(R.string.email_register_mail_successed));
                UserAction userAction = new UserAction("user.register", "mk",
                    new Date());
                // Reports the registration event, then logs in with the email and PWD1 still held
                // from checkContent.
                DataReporter.getInstance().reportData(false, userAction);
                new LoginTask().execute();
                break;
            case 2:

                showToast(context
                        .getString(R.string.email_register_mail_registered));
                break;
            case 3:

                // retry once before reporting the failure
                mRegistTimes++;
                // performClick goes back through onClick, so checkContent reads the fields again
                // and a new RegisterTask starts. The first failure raises the counter to 1 and
                // retries. A second failure raises it to 2, resets it to 0 and shows the failure
                // toast.
                if (mRegistTimes < 2)
                    linSubmit.performClick();
                else {
                    mRegistTimes = 0;
                    showToast(context
                            .getString(R.string.email_register_mail_fail));
                }

            default:
                break;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Logs in with the just-registered email and PWD1. The outcome is 1 when errorCode is 0, and 2
     * for any other code or any exception.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_LOGIN);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 2;
            final int RESULT_LOGIN_SUCCESS = 1;
            final int RESULT_LOGIN_FAIL = 2;

            try {
                Json json = MaiKuHttpApiV2.userLoginOwnerOA("email", URLEncoder.encode(email),
                    URLEncoder.encode(PWD1));
                int errorCode = json.getInt("errorCode");
                if (errorCode == 0) {
                    result = RESULT_LOGIN_SUCCESS;
                    // On success, the token, userId and nickname from the response become the
                    // current user on Inote.instance before local notes are touched.
                    final String token = json.getString("token");
                    final String userId = json.getString("userId");
                    final String nickname = json.getString("nickname");
                    final User user = new User(token, nickname, userId);
                    Inote.instance.setUser(user);

                    // Counts local notes, including deleted ones, for the argument "-1".
                    // updateLocalNoteInfo2Remote is called only when that count is not zero.
                    int countLocal = MaiKuStorageV2
                            .getNoteTotalCountWithDelete("-1");
                    if (countLocal != 0) {
                        MaiKuStorageV2.updateLocalNoteInfo2Remote();
                    }
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    // Records login_type 0 in the default preferences; loginSucessHandler later
                    // adds userType there on the UI thread.
                    sp.edit().putInt("login_type", 0).commit();
                } else {
                    result = RESULT_LOGIN_FAIL;
                }
            } catch (ApiRequestErrorException e) {
                result = RESULT_LOGIN_FAIL;
            } catch (Exception e) {
                result = RESULT_LOGIN_FAIL;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                dismissDialog(DIALOG_LOGIN);
            } catch (IllegalArgumentException e) {
                // The dialog belonged to an activity instance that no longer exists.
            }
            // Unlike RegisterTask, the result is still handled when dismissDialog fails.
            switch (result) {
            case 1:

                UserAction userAction = new UserAction("user.login", "mk",
                    new Date());
                DataReporter.getInstance().reportData(false, userAction);
                loginSucessHandler();
                break;
            case 2:

                showToast(context.getString(R.string.login_error_oa));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs on the UI thread after a successful login. It stores userType 1 both in Inote and in
     * preferences, and hides the keyboard for all three fields. It then clears
     * AutoSyncService.needLock and sends the exit and login broadcasts before opening the tab
     * screen.
     */
    private void loginSucessHandler() {

        Inote.userType = 1;
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().putInt("userType", Inote.userType).commit();

        UIUtil.hideKeyboardWithEditText(edtEmail, context);
        UIUtil.hideKeyboardWithEditText(edtPWD1, context);
        UIUtil.hideKeyboardWithEditText(edtPWD2, context);
        AutoSyncService.needLock = false;

        // ExitActivityParent screens listen for this exit action and finish when it arrives.
        sendBroadcast(new Intent("com.sdo.note.activity.exit"));

        sendBroadcast(new Intent("com.sdo.note.login"));

        TabManagerActivity.showForLogin(context);

        // Saves the email as lastUserName only when it has text.
        final String name = email;
        if (StringUtil.hasText(name)) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            sharedPreferences.edit()
                    .putString("lastUserName", name).commit();
        }

        // Requests updated user info with this context, then closes the registration screen.
        MaiKuHttpApiV2.updateUserInfo(context);
        finish();
    }

    /**
     * IDs shared by showDialog, dismissDialog and onCreateDialog. They must differ so that each
     * managed dialog is kept apart.
     */
    public static final int DIALOG_REGISTER = 0;
    public final static int DIALOG_LOGIN = 1;
    private Button btnSms = null;
    /**
     * The activity itself, used wherever a Context is needed, including inside the inner tasks.
     */
    private final Activity context = this;
    /**
     * Filled by checkContent and read on background threads by both tasks.
     */
    private String email = "";
    private String PWD1 = "";
    private String PWD2 = "";
    private EditText edtEmail;
    private EditText edtPWD1;
    private EditText edtPWD2;
    private LinearLayout linSubmit;
    private Button btnRegister;
    private Button btnSnda;
    private Button btnSina;
    private Button btnQQ;
    /**
     * Counts consecutive automatic register failures. Between attempts it is only 0 or 1, because
     * reaching 2 resets it.
     */
    private int mRegistTimes = 0;
    private Toast mToast;

}
