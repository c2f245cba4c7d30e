/*
 * Runs the sign-in and sign-up screen: it collects a name and password, calls OpenAPI to log in or
 * register, then trades the returned authentication id for a MaiKu token in a background task. A
 * successful run stores a new User in Inote, may offer to upload local notes, saves the last user
 * name and opens TabMainActivity. Progress and prompts are managed dialogs keyed by the int
 * constants. The callbacks share state through the fields username, password, ptAccountNum and
 * authID, and each is written before the step that reads it.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.sdw.woa.callback.CallBack;
import com.quararex.sdw.woa.callback.LoginCallBack;
import com.quararex.sdw.woa.callback.RegisterCallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both login and sign-up; the isRegister extra picks the mode when the screen is built.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText loginNameEdit;
    /* 是否为注册 */
    private boolean isRegiser;
    private Context context = this;
    private EditText passWordEdit;
    private String username;
    private String password;
    /**
     * Sign-up source passed in the type extra; "PHONE" prefills the phone number and makes the
     * secondary button lead to mail sign-up.
     */
    private String type;
    private Toast mToast;
    /**
     * Ids for the managed dialogs built in onCreateDialog; each is opened with showDialog and
     * cleared with removeDialog.
     */
    private static final int DIALOG_LOADING = 10;
    private static final int QUICK_REGISTER = 1;
    private static final int REGISET_SUCESS = 2;
    private static final int FORGET_PSW_TIP = 3;
    private static final int DIALOG_UPLOAD_LOCAL = 4;
    private static final int DIALOG_REGISERT = 15;
    /**
     * Account name returned by SMS sign-up; the success dialog logs in with it.
     */
    private String ptAccountNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 判断Inote中是否已经有用户，没有则进入登录界面，有跳转到首页
        User user = Inote.getUser_2();
        // Any user that is not the offline user counts as signed in, so the screen closes and goes
        // straight to the main tabs without building a layout.
        if (!user.isOffLineUser()) {
            TabMainActivity.show(context);
            finish();
        } else {
            // Both extras are set by show(); without them type is null and the screen stays in
            // login mode.
            type = getIntent().getStringExtra("type");
            isRegiser = getIntent().getBooleanExtra("isRegister", false);

            setContentView(R.layout.login);
            loginNameEdit = (EditText) findViewById(R.id.login_name);
            passWordEdit = (EditText) findViewById(R.id.login_pass);
            passWordEdit.setHint(getString(R.string.can_not_empty_tip));

            View forgetPassw = findViewById(R.id.btnLogin_forget_pwd);
            forgetPassw.setOnClickListener(this);

            Button actionBtn = (Button) findViewById(R.id.btnLogin);

            Button regitForward = (Button) findViewById(R.id.regitForward);
            TextView titleLabel = (TextView) findViewById(R.id.login_label);

            actionBtn.setOnClickListener(this);
            // In sign-up mode the secondary button is hidden and gets no listener, and the main
            // button's click in onClick goes to signUpAccount.
            if (isRegiser) {
                try {
                    LogAnalysisHelper.addActionLogItem("RegisterButtonClick");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                actionBtn.setText(getString(R.string.sign_up_btn));
                regitForward.setVisibility(View.INVISIBLE);
                titleLabel.setText(getString(R.string.title_sign_up));
            } else {
                loginNameEdit.setHint(getString(R.string.login_username_hint));
                if ("PHONE".equals(type)) {
                    String phoneNum = OpenAPI.getMoblieNum(context);
                    regitForward.setText(getString(R.string.other_register_type));
                    loginNameEdit.setText(phoneNum);
                    passWordEdit.requestFocus();
                } else {
                    // Prefills the name saved by loginSucess and moves focus to the password
                    // field, so a returning user only has to type the password.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    String name = sp.getString("lastUserName", "");
                    if (StringUtil.hasText(name)) {
                        loginNameEdit.append(name);
                        passWordEdit.requestFocus();
                        // Showing the keyboard is best effort; any failure is ignored and only the
                        // focus change remains.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passWordEdit, 0);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                // Only login mode wires the secondary button, which opens quick or mail sign-up.
                regitForward.setOnClickListener(this);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case QUICK_REGISTER:
                result = new AlertDialog.Builder(context).setTitle(getString(R.string.prompt))
                        .setMessage(getString(R.string.register_by_phonenum_tip))
                        .setPositiveButton(R.string.goon, simSignUpListener)
                        .setNegativeButton(getString(R.string.other_register_type), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 普通注册
                                LoginActivity.show(context, true, "Mail");
                            }
                        }).create();
                break;
            case REGISET_SUCESS:
                // The generated password is formatted into the message when the dialog is built.
                // OK logs in with the stored account and password through loginCallBack.
                result = new AlertDialog.Builder(context).setTitle(getString(R.string.register_success_title))
                        .setMessage(String.format(getString(R.string.remember_pwd_tip), password))
                        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(DIALOG_LOADING);
                                OpenAPI.login(ptAccountNum, password, false, context, loginCallBack);
                            }
                        }).create();
                break;
            case FORGET_PSW_TIP:
                result = new AlertDialog.Builder(context).setTitle(getString(R.string.forget_pwd))
                        .setMessage(getString(R.string.accress_sdo_find_pwd))
                        .setPositiveButton(R.string.alert_ok, null).create();
                break;
            case DIALOG_UPLOAD_LOCAL:
                // Every choice, including cancelling with back, ends in loginSucess; only the sync
                // button first pushes local note info to the server.
                result = new AlertDialog.Builder(this).setMessage(getString(R.string.sync_local_note_tip))
                        .setPositiveButton(R.string.alert_sync, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MaiKuStorageV2.updateLocalNoteInfo2Remote();
                                loginSucess();
                            }
                        }).setNegativeButton(R.string.alert_sync_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                loginSucess();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                loginSucess();
                            }
                        }).create();
                break;
            case DIALOG_LOADING:
                // Both progress dialogs are indeterminate and can't be cancelled by the user, so
                // only a removeDialog call from a callback closes them.
                ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage(getString(R.string.sync_logining));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                result = dialog;
                break;
            case DIALOG_REGISERT:
                ProgressDialog dialog2 = new ProgressDialog(context);
                dialog2.setMessage(getString(R.string.registering));
                dialog2.setIndeterminate(true);
                dialog2.setCancelable(false);
                result = dialog2;
                break;
        }
        return result;
    }

    /**
     * Continue button of the quick sign-up prompt: when a SIM is present it asks OpenAPI to
     * register by SMS.
     */
    DialogInterface.OnClickListener simSignUpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // 判断是否有sim卡
            if (!IOUtil.hasSIMCard(context)) {
                showToast(getString(R.string.not_find_simcard_tip));
            } else {
                showDialog(DIALOG_REGISERT);
                OpenAPI.registerForSMS(context, new RegisterCallBack() {
                    @Override
                    public void onSuccess(String mString) {
                        try {
                            // Success returns the new account and password as JSON. They are kept
                            // in fields because the REGISET_SUCESS dialog reads them when it is
                            // built and when OK is tapped.
                            Json object = new Json(new JSONObject(mString));
                            ptAccountNum = object.getString("PTAccount");
                            password = object.getString("Password");
                            showDialog(REGISET_SUCESS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUnSIM(String mString) {
                        removeDialog(DIALOG_REGISERT);
                        showToast(getString(R.string.not_find_simcard_tip));
                        LoginActivity.show(context, true, "Mail");
                    }

                    @Override
                    public void onAccountExist(String mString) {
                        removeDialog(DIALOG_REGISERT);
                        try {
                            Json object = new Json(new JSONObject(mString));
                            // An existing phone account is activated on the MaiKu side with the
                            // "a"-prefixed id. If that works, the app broadcasts the login and
                            // opens the main tabs; otherwise it sends the user to phone login.
                            String sndaId = object.getString("NumAccount");
                            boolean activated = MaiKuHttpApiV2.userActivateSP("a" + sndaId, sndaId);
                            if (activated) {
                                HttpManager.recreateHttpManager();
                                sendBroadcast(new Intent("com.sdo.note.login"));
                                TabMainActivity.show(context);
                                finish();
                            } else {
                                showToast(getString(R.string.phonenum_exist_tip));
                                LoginActivity.show(context, false, "PHONE");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onHTTPException(String mString) {
                        removeDialog(DIALOG_REGISERT);
                        super.onHTTPException(mString);
                    }

                    @Override
                    public void onFailure(String jsonMessage) {
                        oaFailureInfoHandler(jsonMessage);
                    }
                });
            }
        }
    };

    /**
     * Handles the three buttons; what the main button does depends on isRegiser.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // 快速注册，通过手机
            case R.id.regitForward:
                // In phone mode this button always leads to mail sign-up; otherwise quick SMS
                // sign-up is offered only when a SIM is present.
                if ("PHONE".equals(type)) {
                    // 普通注册
                    show(context, true, "Mail");
                } else {
                    // 判断是否有sim卡
                    if (IOUtil.hasSIMCard(context)) {
                        showDialog(QUICK_REGISTER);
                    } else {
                        show(context, true, "Mail");
                    }
                }
                break;
            // 点击登录按钮登录
            case R.id.btnLogin:
                // Both values are stored in fields before use: the password check in signUpAccount
                // and the success dialog read password, and the security callbacks read username.
                username = loginNameEdit.getText().toString();
                password = passWordEdit.getText().toString();
                if (isRegiser) {
                    signUpAccount(username, password);
                } else {
                    // Input made only of whitespace counts as empty, but the untrimmed text is
                    // what goes to OpenAPI.
                    if (username.trim().equals("") || password.trim().equals("")) {
                        showToast(getString(R.string.login_property_miss_error));
                    } else {
                        showDialog(DIALOG_LOADING);
                        OpenAPI.login(username, password, false, context, loginCallBack);
                    }
                }
                break;
            case R.id.btnLogin_forget_pwd:
                showDialog(FORGET_PSW_TIP);
                break;
        }
    }

    /**
     * 注册新账号并登录。
     * 
     * @param loginName
     * @param pwd
     */
    private void signUpAccount(final String loginName, final String pwd) {
        //1，判断用户名是否为空
        String trimUserName = loginName.trim();
        // The checks run in order, and the first failure shows its toast and returns, so nothing
        // is sent. Example: name "1abc" with password "abc123" passes the length checks (4 and 6)
        // but stops at the digit-start check; "abcd_" fails only the letters-and-digits check.
        if (trimUserName.length() == 0) {
            showToast(getString(R.string.username_empty_error_tip));
            loginNameEdit.requestFocus();
            return;
        } 
        //2，判断用户名是否介于4，16为
        else if (trimUserName.length() < 4 || trimUserName.length() > 16) {
            showToast(getString(R.string.username_legth_error_tip));
            loginNameEdit.requestFocus();
            return;
        }
        //3，判断密码是否介于6，10位
        else if (pwd.length() < 6 || pwd.length() > 10) {
            showToast(getString(R.string.pwd_length_error_tip));
            passWordEdit.requestFocus();
            return;
        } 
        //4，判断帐号是否以字母开头
        else if (loginName.substring(0, 1).matches("\\d")) {
            showToast(getString(R.string.username_not_char_start_error_tip));
            return;
        } 
        //5，判断帐号里面是否含出字母和数字以外的字符
        else if (!loginName.matches("^[A-Za-z0-9]+$")) {
            showToast(getString(R.string.username_format_error_tip));
            return;
        } 
        //6，判断密码里面是否含出字母和数字以外的字符
        else if (!password.matches("^[A-Za-z0-9]+$")) {
            showToast(getString(R.string.password_format_error_tip));
            return;
        }
        //注册,只有以上判断通过时才会进行以下代码
        OpenAPI.registerForPTAccount(loginName, pwd, context, new RegisterCallBack() {
            @Override
            public void onSuccess(String jsonMessage) {
                try {
                    LogAnalysisHelper.addActionLogItem("RegisterSuccess");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                showDialog(DIALOG_REGISERT);
                OpenAPI.login(loginName, pwd, false, context, loginCallBack);
            }

            @Override
            public void onAccountExist(String jsonMessage) {
                removeDialog(DIALOG_REGISERT);
                showToast(getString(R.string.snda_account_already_use_error));
            }

            @Override
            public void onFailure(String jsonMessage) {
                oaFailureInfoHandler(jsonMessage);
            }
        });
    }

    /**
     * Authentication id from OpenAPI login, kept so SecurityCallBack can pass it to LoginMaiku
     * together with the user id.
     */
    private String authID;
    /**
     * Receives OpenAPI login results. A plain success goes straight to LoginMaiku with the product
     * id and auth id. The security variants first store the auth id and query the user info, and
     * the reply continues in SecurityCallBack.
     */
    LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void onSuccess(String jsonMessage) {
            try {
                JSONObject json = new JSONObject(jsonMessage);
                String productID = OpenAPI.getProductID();
                authID = json.getString("AuthenticID");
                removeDialog(DIALOG_REGISERT);
                new LoginMaiku().execute(productID, authID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onSecurityCommon(String jsonMessage) {
            try {
                JSONObject json = new JSONObject(jsonMessage);
                authID = json.getString("AuthenticID");
                OpenAPI.queryUserInfo(username, context, new SecurityCallBack());
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        public void onSecurityA8(String jsonMessage) {
            try {
                JSONObject json = new JSONObject(jsonMessage);
                authID = json.getString("AuthenticID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OpenAPI.queryUserInfo(username, context, new SecurityCallBack());
        };

        public void onSecurityCard(String jsonMessage) {
            try {
                JSONObject json = new JSONObject(jsonMessage);
                authID = json.getString("AuthenticID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OpenAPI.queryUserInfo(username, context, new SecurityCallBack());
        };

        @Override
        public void onHTTPException(String mString) {
            showToast(getString(R.string.check_network_tip) + mString);
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_REGISERT);
            super.onHTTPException(mString);
        }

        @Override
        public void onFailure(String jsonMessage) {
            oaFailureInfoHandler(jsonMessage);
        }
    };

    /**
     * Continues a login that needed the security step: the numeric account from the user info
     * reply becomes the third argument, which makes LoginMaiku use the user-id login call.
     */
    class SecurityCallBack extends CallBack {
        @Override
        public void onSuccess(String mString) {
            try {
                JSONObject json = new JSONObject(mString);
                String uid = json.getString("NumAccount");
                String productID = OpenAPI.getProductID();
                removeDialog(DIALOG_REGISERT);
                showDialog(DIALOG_LOADING);
                new LoginMaiku().execute(productID, authID, uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHTTPException(String mString) {
            showToast(getString(R.string.check_network_tip) + mString);
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_REGISERT);
            super.onHTTPException(mString);
        }

        @Override
        public void onFailure(String jsonMessage) {
            oaFailureInfoHandler(jsonMessage);
        }
    };

    /**
     * Starts a new LoginActivity with the extras onCreate reads; the calling screen is not
     * finished here.
     */
    public static void show(Context _context, boolean isRegister, String type) {
        Intent intent = new Intent();
        intent.setClass(_context, LoginActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("isRegister", isRegister);
        _context.startActivity(intent);
    }

    /**
     * Shared failure path for the OpenAPI callbacks: it closes both progress dialogs and shows the
     * server's Message text, falling back to the network tip. Example: an empty or unparsable
     * message, the text "null", one longer than 200 characters, "Network unreachable" or one
     * ending in "refused" all show the network tip; "wrong password" is shown as it is.
     */
    private void oaFailureInfoHandler(String jsonMessage) {
        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_REGISERT);
        String message = "";
        try {
            Json j = new Json(new JSONObject(jsonMessage));
            message = j.getString("Message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!"null".equals(message) && StringUtil.hasText(message)) {
            if (message == null) {
                showToast(getString(R.string.check_network_tip));
            }
            else if (message.length() > 200) {
                showToast(getString(R.string.check_network_tip));
            } else if ("Network unreachable".equals(message)) {
                showToast(getString(R.string.check_network_tip));
            } else if (message.endsWith("refused")) {
                showToast(getString(R.string.check_network_tip));
            } else {
                showToast(message + "");
            }
        } else {
            showToast(getString(R.string.check_network_tip));
        }
    }

    /**
     *登录成功的公用方法
     */
    private void loginSucess() {
        // Rebuilt after LoginMaiku has set the new User in Inote, before the login broadcast goes
        // out.
        HttpManager.recreateHttpManager();
        //隐藏输入法
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginNameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passWordEdit.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent("com.sdo.note.login"));
        TabMainActivity.showForLogin(context);
        // Saves the typed name so the next start in login mode prefills it; a blank name is not
        // saved.
        String name = loginNameEdit.getText().toString();
        if (StringUtil.hasText(name)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString("lastUserName", name).commit();
        }
        finish();
    }

    /**
     * Cancels the previous toast so quick successive messages replace each other instead of
     * queueing.
     */
    private void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Runs the MaiKu login off the main thread and returns 0 for success or 2 for any exception.
     */
    private class LoginMaiku extends UserTask<String, Void, Integer> {
        public Integer doInBackground(String... params) {
            int result = 0;
            // Any exception from the HTTP calls or a failed key lookup lands in the catch and
            // yields 2, leaving the Inote user unchanged.
            try {
                Json json = null;
                // Three arguments (product id, auth id, user id) come from SecurityCallBack; two
                // come from a plain login.
                if (params.length == 3) {
                    json = MaiKuHttpApiV2.userLoginWithUserId(params[0], params[1], params[2]);
                } else {
                    json = MaiKuHttpApiV2.userLogin(params[0], params[1]);
                }
                String status = json.getString("status");
                String token = json.getString("token");
                String sndaID = json.getString("id");
                // An inactivated account is activated with the "a"-prefixed id before the user is
                // stored.
                if ("inactivated".equalsIgnoreCase(status)) {
                    MaiKuHttpApiV2.userActivate("a" + sndaID, 0);
                }
                Inote.instance.setUser(new User(sndaID, token));
            } catch (Exception e) {
                result = 2;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            removeDialog(DIALOG_LOADING);
            switch (result) {
                case 0:
                    // When local notes exist, the user is asked whether to sync them before
                    // finishing; with none, login completes at once. Result 2 only shows the error
                    // toast and keeps the screen open.
                    int noteCount = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
                    if (noteCount != 0) {
                        showDialog(DIALOG_UPLOAD_LOCAL);
                    } else {
                        loginSucess();
                    }
                    break;
                case 2:
                    showToast(getString(R.string.login_error_oa));
                    break;
            }
        }
    }
}
