/*
 * Hosts the app's main screen as a tab container in which each of five tabs embeds a child
 * activity, and the third tab acts as a button that opens the note editor and then returns to the
 * tab shown before. On creation it registers three broadcast receivers: logout finishes the
 * screen, login returns to the first tab and syncs, and an update broadcast shows the update
 * dialog. It also schedules a sync one second later, and onDestroy unregisters all three
 * receivers. Each resume may start a background log post, limited to one a day by a timestamp in
 * default shared preferences and an in-flight flag.
 */
package com.quararex.inote.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.tabgroup.CategoryTabGroupActivity;
import com.quararex.inote.activity.tabgroup.EmptyTabGroupActivity;
import com.quararex.inote.activity.tabgroup.SearchTabGroupActivity;
import com.quararex.inote.activity.tabgroup.SettingTabGroupActivity;
import com.quararex.inote.activity.tabgroup.TagListTabGroupActivity;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.UserTask;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net.MaikuDownloader;

public class TabMainActivity extends ActivityGroup {

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog, so each must stay distinct.
     */
    private final static int DIALOG_ABOUT = 1;
    private final static int DIALOG_LOGIN_OUT = 2;
    private final static int DIALOG_EXIT_ALERT = 3;
    private final static int UPDATE_DIALOG=20;
    
    /**
     * Blocks a second LogPostTask while one is running. onResume sets it and onPostExecute clears
     * it.
     */
    private boolean isPostLog = false;

    private TabHost tabHost;
    /**
     * Tab tags double as 1-based positions. The change listener subtracts one to get the tab
     * index, so the tags must stay consecutive digits in the order createHorizontalTab adds the
     * tabs.
     */
    private final static String TAB_CATEGOTRY = "1";
    private final static String TAB_TAG = "2";
    private final static String TAB_NEW = "3";
    private final static String TAB_SEARCH = "4";
    private final static String TAB_SETTING = "5";
    private TabMainActivity context = this;
    private Toast mToast;
	/**
	 * Index of the last real tab the user chose, restored after the new-note tab is tapped. It
	 * starts at the first tab.
	 */
	private int preIndexKey = 0;
	private UpdateServiceReceiver updateServiceReceiver;

    /**
     * Static flag that onCreate sets and that the logout receiver and onDestroy clear, so other
     * classes can tell whether this screen is alive.
     */
    public static boolean isRuning = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_vertical);
        tabHost = (TabHost) findViewById(R.id.tabHost);
        parseHorizontalTab();
        // These receivers are paired with the unregister calls in onDestroy; adding one without
        // the other would leave a receiver registered.
        registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
        registerReceiver(loginReceiver, new IntentFilter("com.sdo.note.login"));
        // Set only by showForLogin; it picks which sync path runs after the delay.
        boolean isShowForLogin=getIntent().getBooleanExtra("isLogin", false);
        syncByDelay(isShowForLogin);
        
        updateServiceReceiver=new UpdateServiceReceiver();
        registerReceiver(updateServiceReceiver, new IntentFilter("com.sdo.note.app.update"));
        
        isRuning = true;
    }

    /**
     * Defers the sync by 1000 ms through a handler on the calling thread, so onCreate returns
     * before syncing starts. True runs startSyncByAction, the path the refresh menu also uses;
     * false runs startSync.
     */
    private void syncByDelay(final boolean isShowForLogin) {
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
               if(isShowForLogin){
                  Inote.instance.startSyncByAction();
               }else{
                  Inote.instance.startSync();
               }
            }
        };
        // The message carries no data; only the delay matters.
        handler.sendMessageDelayed(new Message(), 1000);
    }
        
    /**
     * Shows the update dialog, whose message is filled from Inote.newVersion, whenever the update
     * broadcast arrives.
     */
    private class UpdateServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		    showDialog(UPDATE_DIALOG);
		}
    	
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A log post needs a connection and either no stored time (0) or more than 86,400,000 ms
        // (24 × 3600 × 1000) since the last attempt. For example, after an attempt at 10:00, a
        // resume at 09:59 the next day skips and one at 10:01 posts.
        if (Inote.isConnected()) {
            SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(Inote.instance);
            long lastTime = cfg.getLong("log_sync_time_key", 0);
            long timeNow = System.currentTimeMillis();
            if ((lastTime == 0) || ((timeNow - lastTime) > (24 * 3600 * 1000))) {
                if (!isPostLog) {
                    isPostLog = true;
                    new LogPostTask().execute();
                }
            }
        }
    }
    

    @Override
    protected void onDestroy() {
        // Undoes each registration from onCreate and resets the static flag before the framework
        // teardown.
        unregisterReceiver(finsihReceiver);
        unregisterReceiver(loginReceiver);
        unregisterReceiver(updateServiceReceiver);
        isRuning = false;
        super.onDestroy();
    }


    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
        
    };
    
    /**
     * Clears the static flag before finishing, so it already reads false while the activity is
     * closing.
     */
    private BroadcastReceiver finsihReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isRuning = false;
            finish();
        }
    };
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a login, selects the first tab and runs the user-triggered sync path.
            tabHost.setCurrentTab(0);
            syncByDelay(true);
        }
    };
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Expects the logout entry at menu position 1. The id check keeps the title change off any
        // other item there; offline users see the login label, others see sign out.
        MenuItem item=menu.getItem(1);
        if(item.getItemId() == R.id.menu_logout){
           if(Inote.getUser_2().isOffLineUser()){
               item.setTitle(getString(R.string.login));
           }else{
               item.setTitle(getString(R.string.sign_out));
           }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            Inote.instance.startSyncByAction();
            break;
        case R.id.menu_logout:
            // An offline user has no session to end, so this opens the login screen in a new task
            // and clears activities above it. A signed-in user gets a confirmation dialog instead.
            if(Inote.getUser_2().isOffLineUser()){
             Intent intent = new Intent();
             intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
             intent.setClass(getApplicationContext(), LoginActivity.class);
             getApplicationContext().startActivity(intent);
            }else{
                showDialog(DIALOG_LOGIN_OUT);
            }
            break;
        case R.id.menu_about:
            showDialog(DIALOG_ABOUT);
            break;
        case R.id.menu_quit:
            // Stops sync first, because System.exit ends the whole process immediately.
            Inote.instance.stopSync();
            System.exit(0);
            break;
        default:
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            LayoutInflater from = LayoutInflater.from(this);
            TextView textView = (TextView) from.inflate(R.layout.input_aboutus_view, null);
            textView.setText(getString(R.string.about_us));
            // Makes web addresses, email addresses and phone numbers in the about text tappable.
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(getString(R.string.app_name) + " V" + Inote.clientVesion)
                    .setView(textView)
                    .setPositiveButton(R.string.alert_ok,
                            null).create();
            break;
        case DIALOG_LOGIN_OUT:
            dialog = new AlertDialog.Builder(this).setMessage(
                    getString(R.string.login_out_tip)).setPositiveButton(R.string.sign_out,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginOut();
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            break;
        // Confirming here only finishes this activity, unlike the quit menu entry, which also
        // stops sync and ends the process.
        case DIALOG_EXIT_ALERT:
            dialog = new AlertDialog.Builder(this).setMessage(
                    "您是否要退出麦库?").setPositiveButton(R.string.menu_quit,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            break;
        case UPDATE_DIALOG:
            dialog= new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon).setTitle(R.string.alert_title)
            .setMessage(getString(R.string.update_app_tip, Inote.newVersion))
            .setPositiveButton(R.string.app_update_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                            // Starts the download with a new SoftWare object and this activity as
                            // context.
                            SoftWare softWare=new SoftWare();
                            MaikuDownloader.download("999", softWare, context);
                        }
                    }).setNegativeButton(R.string.not_save_note_btn_no,null)
            .create();
            break;
        }
        return dialog;
    }

    /**
     * Ends the session, opens the welcome screen, then finishes so the tab screen does not stay
     * behind it.
     */
    private void loginOut() {
        Inote.instance.loginOut();
        WelcomeActivity.show(context);
        finish();
    }

    private void parseHorizontalTab() {
        // The local activity manager must be passed to setup before adding tabs whose content is
        // an Intent, since each tab runs a child activity of this group.
        tabHost.setup(getLocalActivityManager());
        createHorizontalTab(tabHost);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The new-note tab opens the editor and at once reselects preIndexKey, so its
                // empty content is never left showing. Search leaves preIndexKey unchanged. Any
                // other tag is stored as its index; for example, tag "5" gives 4.
                if (TAB_NEW.equals(tabId)) {
                    // the "new" tab only opens the editor, then returns to the previous tab
                    NoteEditActivity.addShow(context);
                    tabHost.setCurrentTab(preIndexKey);
                } else if(TAB_SEARCH.equals(tabId)){
                    
                }else{
                	preIndexKey=Integer.parseInt(tabId)-1;
                }
               
            }
        });
    }

    /**
     * Adds the tabs in tag order 1 to 5, matching both the index arithmetic in the change listener
     * and the image chosen per position.
     */
    private void createHorizontalTab(TabHost tabHost) {
        tabHost.addTab(tabHost.newTabSpec(TAB_CATEGOTRY)
                .setIndicator(createIndicatorView(this, tabHost, 1))
                .setContent(new Intent(context, CategoryTabGroupActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG).setIndicator(createIndicatorView(this, tabHost, 2))
                .setContent(new Intent(context, TagListTabGroupActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_NEW).setIndicator(createIndicatorView(this, tabHost, 3))
                .setContent(new Intent(context, EmptyTabGroupActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_SEARCH)
                .setIndicator(createIndicatorView(this, tabHost, 4))
                .setContent(new Intent(context, SearchTabGroupActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(TAB_SETTING)
                .setIndicator(createIndicatorView(this, tabHost, 5))
                .setContent(new Intent(context, SettingTabGroupActivity.class)));
        // Lays the indicators out in a single row.
        tabHost.getTabWidget().setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * tabPosition runs from 1 to 5. Any other value leaves the image unset.
     */
    private View createIndicatorView(Context context, TabHost tabHost, int tabPosition) {
        // Inflates against the tab widget for layout parameters but does not attach, because
        // addTab attaches the indicator itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tab_indicator_horizontal, tabHost.getTabWidget(), false);
        ImageView btnImageView = (ImageView) view.findViewById(R.id.btn_image);
        switch (tabPosition) {
        case 1:
            btnImageView.setImageResource(R.drawable.tab_indicator_category);
            break;
        case 2:
            btnImageView.setImageResource(R.drawable.tab_indicator_tag);
            break;
        case 3:
            // The add-note image handles taps itself and opens the editor directly. Its long-click
            // handler returns false, so a long press is not consumed.
            btnImageView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
            btnImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NoteEditActivity.addShow(TabMainActivity.this);
				}
			});
        	btnImageView.setImageResource(R.drawable.tab_indicator_addnote);
        	break;
        case 4:
            btnImageView.setImageResource(R.drawable.tab_indicator_search);
            break;
        case 5:
            btnImageView.setImageResource(R.drawable.tab_indicator_setting);
            break;
        }

        return view;
    }

    /**
     * Starts this screen without the login extra, so the delayed sync takes the plain path.
     */
    public static void show(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TabMainActivity.class);
        context.startActivity(intent);
    }
    /**
     * Adds the extra that onCreate reads, so the delayed sync takes the user-triggered path.
     */
    public static void showForLogin(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TabMainActivity.class);
        intent.putExtra("isLogin", true);
        context.startActivity(intent);
    }

    public void showExitDialog() {
        showDialog(DIALOG_EXIT_ALERT);
    }
    /**
     * Cancels any toast still on screen, so repeated calls replace the message instead of queueing
     * it.
     */
    private void showToast(String str) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        mToast.show();
    }
    /**
     * Posts log info on a background thread, then records the attempt time and clears the
     * in-flight flag on the main thread.
     */
    private class LogPostTask extends UserTask<String, Void, String> {
        public String doInBackground(String... params) {
            String result = null;
            try {

                SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
                // The stored UUID is sent as the ticket query parameter.
                String uuid_post = cfg.getString("UUID", "");
                String requestUrl = "http://exp.notes.example/v1/report"
                        + "?ticket=" + uuid_post;
                result = MaiKuHttpApiV2.postLogInfo(requestUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        public void onPostExecute(String result) {
            // Deletes the log file only when the reply is exactly "ok" with its quotes. The time
            // is stored in every case, so a failed post also waits a day before it is retried.
            if ("\"ok\"".equals(result)) {
                LogAnalysisHelper.deleteLogFile();
            }
            SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(Inote.instance);
            cfg.edit().putLong("log_sync_time_key", System.currentTimeMillis()).commit();

            isPostLog = false;
        }
    }

}
