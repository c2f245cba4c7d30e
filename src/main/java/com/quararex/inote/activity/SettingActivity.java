/*
 * Drives a settings screen that shows the signed-in user's name, toggles the auto-save preference,
 * opens about and sign-out dialogs, and checks a server for a newer app build. onCreate wires the
 * click listeners, and onResume re-reads login state and preferences so the screen matches changes
 * made elsewhere. The update check runs getNewAppTask, which parses an XML reply into static
 * fields on Inote; onPostExecute then reports the outcome through showToast. Dialogs and back
 * navigation go through the parent activity returned by getParent(), so this activity expects to
 * be hosted inside one.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UserTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SettingActivity extends Activity{
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_LOGIN_OUT = 2;
    /**
     * Alias of this activity, so the anonymous listeners can pass it where a Context is needed.
     */
    private final Activity context = this;
    /**
     * Check mark that is visible while the "auto_save" preference is on.
     */
    private View checkView;
    /**
     * Blocks a second update request while one runs; onPostExecute clears it only on failure or
     * when no update is found.
     */
    private boolean isUpdateCheck = false;
    private TextView versinLabel;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next.
     */
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        TextView titleLebel = (TextView)findViewById(R.id.nav_title_label);
        final String lastUserName = PreferenceManager.getDefaultSharedPreferences(context).getString("lastUserName", "");
        // The saved name is shown only for a non-empty name and a user who is not offline; in
        // every other case the generic settings title is used.
        if(StringUtil.hasText(lastUserName) && !Inote.getUser_2().isOffLineUser()){
            titleLebel.setText(lastUserName);
        }else{
            titleLebel.setText(getString(R.string.setting_view_titile));
        }

        Button logoutBtn = (Button)findViewById(R.id.nav_right_btn);
        logoutBtn.setVisibility(View.VISIBLE);
        checkView = findViewById(R.id.sync_check_view);
        boolean autoSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_save", true);
        checkView.setVisibility(autoSync ? View.VISIBLE : View.INVISIBLE);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Inote.getUser_2().isOffLineUser()){
                    Intent intent = new Intent();
                    // The login screen is started from the application context rather than from an
                    // activity, and that requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes any
                    // activities stacked above an existing login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    getApplicationContext().startActivity(intent);
                }else{
                    showDialog(DIALOG_LOGIN_OUT);
                }
                
            }
        });
        findViewById(R.id.nav_sync_btn).setVisibility(View.GONE);
        findViewById(R.id.auto_sync_cell).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the stored flag, defaulting to true when it is unset. For example, a
                // stored true is rewritten as false, and the check mark is hidden.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                boolean autoSync = sp.getBoolean("auto_save", true);
                sp.edit().putBoolean("auto_save", !autoSync).commit();
                checkView.setVisibility(autoSync ? View.INVISIBLE : View.VISIBLE);
            }
        });
        
        findViewById(R.id.about_view).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_ABOUT);
            }
        });
        
        findViewById(R.id.update_check_item).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!Inote.isConnected()) {
                    showToast(getString(R.string.connection_error));
                } else if (Inote.needUpdateApp && Inote.needreshowUpdateAppAlert) { // 有新版本
                    sendBroadcast(new Intent("com.sdo.note.app.update"));
                } else if (!isUpdateCheck){
                    isUpdateCheck = true;
                    new getNewAppTask().execute();
                    versinLabel.setText(getString(R.string.start_check_new_version_tip));
                }
            }
        });
        versinLabel = (TextView)findViewById(R.id.version_check_label);
    }
    
    @Override
    protected void onResume() {
        Button logoutBtn = (Button)findViewById(R.id.nav_right_btn);
        if(Inote.getUser_2().isOffLineUser()){
            logoutBtn.setText(getString(R.string.login));
        }else{
            logoutBtn.setText(getString(R.string.sign_out));
        }
        
        TextView titleLebel = (TextView)findViewById(R.id.nav_title_label);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String lastUserName = sp.getString("lastUserName", "");
        if(StringUtil.hasText(lastUserName) && !Inote.getUser_2().isOffLineUser()){
            titleLebel.setText(lastUserName);
        }else{
            titleLebel.setText(getString(R.string.setting_view_titile));
        }
        checkView = findViewById(R.id.sync_check_view);
        boolean autoSync = sp.getBoolean("auto_save", true);
        checkView.setVisibility(autoSync ? View.VISIBLE : View.INVISIBLE);
        super.onResume();
    }
    
	/**
	 * Builds each dialog on the parent activity's context and returns null for any unknown id.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			RelativeLayout aboutView = (RelativeLayout) LayoutInflater.from(getParent()).inflate(
					R.layout.input_aboutus_view, null);
			TextView aboutText = (TextView) aboutView.findViewById(R.id.about_text);
			aboutText.setText(getString(R.string.about_us));
			aboutText.setLinkTextColor(getResources().getColorStateList(R.color.green));
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
			// Email addresses are made tappable only if some activity can handle a send intent of
			// this kind, so a tap on an email link always has a handler.
			boolean availableEmail  = isIntentAvailable(context, email);
			
			if(availableEmail) {
				Linkify.addLinks(aboutText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			} else{
				Linkify.addLinks(aboutText, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
			}
			// LinkMovementMethod lets taps on the linkified spans open their targets instead of
			// just being ignored.
			aboutText.setMovementMethod(LinkMovementMethod.getInstance()); 
			dialog = new AlertDialog.Builder(getParent()).setIcon(R.drawable.icon)
					.setTitle(getString(R.string.app_name) + " V1.4.8")
					.setView(aboutView)
					.setPositiveButton(R.string.alert_ok, null)
					.create();
			break;
		case DIALOG_LOGIN_OUT:
			dialog = new AlertDialog.Builder(getParent())
					.setMessage(getString(R.string.login_out_tip))
					.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									loginOutAction();
								}
							})
					.setNegativeButton(R.string.cancel, null)
					.create();

			break;
		}

		return dialog;
	}
    
    /**
     * Passes sign-out to the shared Inote instance.
     */
    private void loginOutAction() {
        Inote.instance.loginOut();
    }
    
    /**
     * Asks the update service whether a newer build exists and records the answer in Inote's
     * static fields.
     */
    public class getNewAppTask extends UserTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void ... params) {
            boolean needUpdate = false;
            InputStream in = null;
            try {
                // The current version is sent with ".0" appended; for example, a clientVesion of 3
                // is sent as CurrentVersion=3.0.
                String url = "http://api.note.example/clientupdate.ashx" +
                        "?ClientType=android&CurrentVersion=" + Inote.clientVesion+".0";
                URL repeatUrl = new URL(url);
                HttpURLConnection urlCon = (HttpURLConnection)repeatUrl.openConnection();
                // A non-OK response skips parsing, so the method still returns true with no update
                // found, and onPostExecute reports that no new version exists.
                if(urlCon.getResponseCode() == HttpURLConnection.HTTP_OK){
                      in = urlCon.getInputStream();
                      XmlPullParser parser = Xml.newPullParser();
                      parser.setInput(in, "UTF-8");
                      int eventType = parser.getEventType();
                      // Walks every parser event but acts only on start tags. The update decision
                      // is made after the loop, so the three tags may arrive in any order; if a
                      // tag repeats, its last value wins.
                      while (eventType != XmlPullParser.END_DOCUMENT) { // 文件结尾
                          switch (eventType) {
                              case XmlPullParser.START_TAG: // 标签开始
                                 if("UpdateResult".equals(parser.getName())) {
                                     final int attrCount = parser.getAttributeCount(); // 属性
                                     for (int j = 0; j < attrCount; j++) {
                                         String attrName = parser.getAttributeName(j);
                                         if ("NeedUpdate".equals(attrName)) {
                                             // Only the exact text "true" counts as an update; any
                                             // other value, or a missing attribute, leaves
                                             // needUpdate false.
                                             needUpdate = "true".equals(parser.getAttributeValue(j)) ? true : false;
                                         }
                                     }
                                 } else if("FileUrl".equals(parser.getName())) {
                                     final int attrCount = parser.getAttributeCount(); // 属性
                                     for (int j = 0; j < attrCount; j++) {
                                         String attrName = parser.getAttributeName(j);
                                         if ("value".equals(attrName)) {
                                             Inote.needUpdateAppURL = parser.getAttributeValue(j);
                                         }
                                     }
                                 }else if("CurrentVersion".equals(parser.getName())) {
                                     final int attrCount = parser.getAttributeCount(); // 属性
                                     for (int j = 0; j < attrCount; j++) {
                                         String attrName = parser.getAttributeName(j);
                                         if ("value".equals(attrName)) {
                                             Inote.newVersion = parser.getAttributeValue(j);
                                         }
                                     }
                                 }
                                 break;
                              default :
                                  break;
                          }
                          eventType = parser.next();
                      }
                      if(needUpdate) { //有新版本
                          // The expected download location is derived from the advertised version
                          // and stored in Inote.appPath, where other code can find the file.
                          String appName = "maiku"+ Inote.newVersion + ".apk";
                          File file = IOUtil.getExternalFile("maiku/cache/.file/update/"+appName);
                          Inote.appPath = file.getPath();
                          sendBroadcast(new Intent("com.sdo.note.app.update"));
                          // Setting both flags makes the next tap on the update item re-broadcast
                          // the alert instead of starting a new check.
                          Inote.needUpdateApp = true;
                          Inote.needreshowUpdateAppAlert = true;
                      }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while connecting or parsing counts as a connection error in
                // onPostExecute.
                return false;
            }finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether the check succeeded or failed, so isLoadNewVersion is always
                // cleared at the end of a check.
                Inote.isLoadNewVersion = false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A false result shows the connection error and allows a retry. A true result with
            // both flags clear means no update was found. When an update was found, isUpdateCheck
            // stays true, and later taps follow the broadcast branch instead.
            if(!result) {
                showToast(getString(R.string.connection_error));
                isUpdateCheck = false;
            } else if(!Inote.needUpdateApp && !Inote.needreshowUpdateAppAlert) {
                showToast(getString(R.string.new_version_not_found_tip));
                isUpdateCheck = false;
            }
            // The label always returns to its normal title, whatever the outcome of the check.
            versinLabel.setText(getString(R.string.check_new_version_btn_title));
        }
    }
    
    public void showToast(String infor) {
        // Cancelling the previous toast makes a new message replace it immediately rather than
        // queue behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getBaseContext(), infor, Toast.LENGTH_LONG);
        mToast.show();
    }
    @Override
    public void onBackPressed() {
        // Back presses go to the hosting parent activity rather than closing this one directly.
        getParent().onBackPressed();
    }
    
    public static boolean isIntentAvailable(Context context, Intent intent) {   
        final PackageManager packageManager = context.getPackageManager();   
        // Counts the activities that can handle the intent through a default-category match, and
        // returns true if there is at least one.
        List<ResolveInfo> list =    packageManager.queryIntentActivities(intent,    PackageManager.MATCH_DEFAULT_ONLY);   
        return list.size() > 0;   
    }   
}
