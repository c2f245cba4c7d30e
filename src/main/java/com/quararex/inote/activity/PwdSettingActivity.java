/*
 * Runs the local passcode screen, where a four-character code typed into one edit field is checked
 * or saved. The "operate_type" extra, which the static show methods set, picks the flow: 0 sets a
 * new code, 1 changes it, 2 unlocks, 3 removes it, and 4 verifies it and then opens
 * GestureSettingActivity. The TextWatcher drives every flow. It uses step to track progress and
 * newInputOnePwd to hold the first of two entries. The code is stored in default SharedPreferences
 * under "key_" plus the current user id. The shared AutoSyncService.needLock flag is raised when
 * the screen opens and lowered once a code is verified or saved.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.Exit;
import com.quararex.inote.util.UIUtil;

/*
 * 设置/关闭 本地密码界面
 */
public class PwdSettingActivity extends Activity implements TextView.OnEditorActionListener{
	private Activity context = this;
	boolean isSetting = false;
	boolean isUpdatePwd = false;
	boolean isClose = false;
	private EditText editTexthide;
	private TextView titleView;
	/**
	 * Counts the entries accepted so far in a multi-entry flow. Type 0 goes from 0 to 1, type 1
	 * goes from 0 to 1 to 2, and types 2 to 4 stay at 0.
	 */
	private int step = 0;
	/**
	 * Flow selector read from the "operate_type" extra: 0 new, 1 update, 2 unlock, 3 remove, 4
	 * verify before gesture setup.
	 */
	private int operateType = 0;
	/**
	 * First entry of a new code, kept so the repeat entry can be compared against it.
	 */
	private String newInputOnePwd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdsetting);
		editTexthide = (EditText)findViewById(R.id.p_editviewide);
		editTexthide.setOnEditorActionListener(this);
		// All the logic runs in this watcher when the text changes, so no confirm button is
		// needed.
		editTexthide.addTextChangedListener(watcher);
		// Defaults to 0, the new-code flow, when the extra is absent.
		operateType = getIntent().getIntExtra("operate_type", 0);
		// Every flow except updating raises the shared lock flag, and it stays raised until a code
		// is verified or saved.
		if (operateType != 1) {
			AutoSyncService.needLock = true;
		}
		initView();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Uses the operateType from the first launch, because the new intent's extra is never
		// read.
		if (operateType != 1) {
			AutoSyncService.needLock = true;
		}
	}
	
	private void initView(){
	    titleView = (TextView)findViewById(R.id.pwd_tip_title);
	    // Flows 2, 3 and 4 share the same "enter your password" prompt.
	    if(operateType == 0){
	    	titleView.setText(getString(R.string.pwd_setting_simple_password_hint));
	    }else if(operateType == 1){
	    	titleView.setText(getString(R.string.pwd_setting_simple_old_password_hint));
	    }else {
	    	titleView.setText(getString(R.string.pwd_need_input_password_hint));
	    }
	    TextView textView = (TextView)findViewById(R.id.nav_title_label);
		textView.setText(getString(R.string.local_pwd_setting));
	    ImageButton backButton = (ImageButton)findViewById(R.id.btn_back);
	    // The back button is hidden for unlock and remove, but the hardware back key is still
	    // handled in onKeyDown.
	    if(operateType == 2||operateType == 3){
	    	backButton.setVisibility(View.INVISIBLE);
	    }
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void onResume() {
	    super.onResume();
	    UIUtil.popKeyboardWithEditText(editTexthide,context);
	  }
	@Override
	protected void onPause() {
	    super.onPause();
	    UIUtil.hideKeyboardWithEditText(editTexthide,context);
	}
	public static void showForNew(Context context) {
	    Intent intent = new Intent();
	    intent.setClass(context, PwdSettingActivity.class);
	    intent.putExtra("operate_type", 0);
	    context.startActivity(intent);
	}
	public static void showForUpdate(Context context) {
	    Intent intent = new Intent();
	    intent.setClass(context, PwdSettingActivity.class);
	    intent.putExtra("operate_type", 1);
	    context.startActivity(intent);
	}
	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK so this can be started from a context that is not an Activity,
	 * which Android requires for such launches.
	 */
	public static void showForDecrypt(Context context) {
	    Intent intent = new Intent();
	    intent.setClass(context, PwdSettingActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("operate_type", 2);
	    context.startActivity(intent);
	}
	public static void showForClose(Context context) {
	    Intent intent = new Intent();
	    intent.putExtra("operate_type", 3);
	    intent.setClass(context, PwdSettingActivity.class);
	    context.startActivity(intent);
	}
	public static void showForChange(Context context) {
	    Intent intent = new Intent();
	    intent.putExtra("operate_type", 4);
	    intent.setClass(context, PwdSettingActivity.class);
	    context.startActivity(intent);
	}
	 @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	 Exit exit = new Exit();
	 
	   private TextWatcher watcher = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Acts only at exactly four characters. Each branch clears the field, which calls
				// this method again with length 0, and that call is ignored.
				if(s.length()==4){
			        String content = editTexthide.getText().toString();
			        switch(operateType){
			        case 0:
			        	// Example: typing 1234 stores it and asks again. Typing 1234 a second time
			        	// saves it and finishes. Typing 1235 instead shows an error and clears the
			        	// field, while step stays 1, so only the repeat is asked again.
			        	if(step==0){
			        		newInputOnePwd = content;
			        		editTexthide.setText("");
			        		step++;
			        		titleView.setText(getString(R.string.pwd_setting_simple_password_again_hint));
			        	}else if(step==1){
			        		if(newInputOnePwd.equals(content)){
			        			savePwd(content);
			        			finish();
			        		}else{
			        			Toast.makeText(context, getString(R.string.pwd_setting_error_repeat), Toast.LENGTH_LONG).show();
			                    editTexthide.setText("");
			        		}
			        	}
			        	break;
			        case 1:
			        	if(step==0){
    		        	  // The old code has to match before any new one is accepted.
    		        	  String currentPwd = getCurrentPwd();
    		        	  if(content.equals(currentPwd)){
    		        		  step++;
    		        		  editTexthide.setText("");
    		        		  titleView.setText(getString(R.string.pwd_setting_simple_password_hint));
    		        	  }else{
    		        		  Toast.makeText(context, getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
    		        		  editTexthide.setText("");
    		        	  }
			        	}else if(step==1){
			        		titleView.setText(getString(R.string.pwd_setting_simple_password_again_hint));
  		        	  		editTexthide.setText("");
  		        	  		newInputOnePwd = content;
  		        	  		step++;
			        	}else if(step==2){
			        		// On a mismatch step stays 2, so the first new entry is kept and only
			        		// the repeat is retried.
			        		if(newInputOnePwd.equals(content)){
			                      savePwd(content);
			                      finish();
			                }else{
			                  Toast.makeText(context, getString(R.string.pwd_setting_error_repeat), Toast.LENGTH_LONG).show();
			                  editTexthide.setText("");
			                }
			        	}
			        	break;
			        case 2://验证码解锁
			        	  // getCurrentPwd returns null when no code is stored, and
			        	  // String.equals(null) is false, so the error branch runs.
			        	  String currentPwd = getCurrentPwd();
		        		if(content.equals(currentPwd)){
		        			AutoSyncService.needLock = false;
		        			finish();
		        		}else{
		        			Toast.makeText(context, getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
		        			editTexthide.setText("");
		        		}
			        	break;
			        case 3://取消设置
		        		// Removing writes an empty string under the user's key rather than
		        		// deleting the key, and then tells widgets to reload.
		        		String oldPwd = getCurrentPwd();
		        		if(content.equals(oldPwd)){
		        			AutoSyncService.needLock = false;
	                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                        String keyByUid = "key_" + Inote.getUserID();
	                        prefs.edit().putString(keyByUid, "").commit();
	                        AutoSyncService.needLock = false;
			    		    Intent reloadWidgetIntent = new Intent("reload_widget_broadcast");
					    	sendBroadcast(reloadWidgetIntent);
	    				    finish();
		        		}else{
		        			Toast.makeText(context, getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
		        			editTexthide.setText("");
		        		}
			        	break;
			        case 4://修改密码
			        	// Opens gesture setup only after the current code matches, and lowers the
			        	// lock flag so that screen is not locked.
			        	if(content.equals(getCurrentPwd())){
			        		  GestureSettingActivity.showForNew(PwdSettingActivity.this);
			        		  AutoSyncService.needLock = false;
			                  finish();
			        	  }else{
			        		  Toast.makeText(context, getString(R.string.pwd_setting_error_hint), Toast.LENGTH_LONG).show();
			        		  editTexthide.setText("");
			        	  }
			        	break;
			        }
				}
			}
	   };
	   
	   /**
	    * Writes synchronously with commit, so the value is stored before the widget reload
	    * broadcast goes out.
	    */
	   public void savePwd(String password) {
	          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	          String keyByUid = "key_" + Inote.getUserID();
	          prefs.edit().putString(keyByUid, password).commit();
	          AutoSyncService.needLock = false;
	          Intent reloadWidgetIntent = new Intent("reload_widget_broadcast");
	    	  sendBroadcast(reloadWidgetIntent);
	   }
	   
	   /**
	    * The key is scoped to Inote.getUserID(), so each user has a separate code. Returns null
	    * when none has been stored.
	    */
	   public String getCurrentPwd() {
	          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	          String keyByUid = "key_" + Inote.getUserID();
	          return prefs.getString(keyByUid, null);
	   }
	   
	  /**
	   * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	   * it.
	   */
	  private void sendFinishSelfBroadcast(){
				Intent intent = new Intent("com.note.finishself");
				LocalBroadcastManager.getInstance(PwdSettingActivity.this).sendBroadcast(intent);
	  }
	   
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	            	// Backing out of unlock tells listeners to finish themselves and keeps the
	            	// lock raised. The default handling then closes this screen.
	            	if(operateType == 2){
	            		sendFinishSelfBroadcast();
	            		AutoSyncService.needLock = true;
	            	}
	                break;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
}
