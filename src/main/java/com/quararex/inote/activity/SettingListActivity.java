/*
 * Builds the settings screen as a sectioned list: SectionListAdapter calls back into sectionCount,
 * rowsInSection, viewForRowAtIndexPath and viewForHeaderInSection to lay it out, and into
 * itemSelectedAtIndexPath when a row is tapped. Nearly every value shown and changed lives in the
 * default SharedPreferences, and many keys end with the current user ID so each account keeps its
 * own settings. A tap flips a row's checkbox, opens one of the managed dialogs built in
 * onCreateDialog, or starts another activity. Dialog choices write the preference and call
 * notifyDataSetChanged so rows redraw from the stored values. A broadcast receiver refreshes the
 * list after login and sync, and a worker thread plus mHandler fetch, save and show a QR code.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.adapter.ApplicationGridAdapter;
import com.quararex.inote.adapter.SectionListAdapter;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.DisplayUtil;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.StorageUtil;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.Utility;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 系统设置页面
 */
public class SettingListActivity extends BaseListActivity implements SectionListAdapter.SectionListAdapterAdapterDelegate{

	private LayoutInflater inflater;
	/**
	 * Default preferences, read while building the account rows for login type, last user name,
	 * quota and VIP flag.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Last toast shown by showToast, kept so that a new message cancels the old one instead of
	 * queuing behind it.
	 */
	private Toast mToast;
	private ApplicationGridAdapter gridAdapter;
	private GridView applicationGridView;
	private CheckBox autoSyncCheckBox;
	private CheckBox lightCheckBox;
	private TextView newAppTextView;
	/**
	 * These checkboxes are captured when their rows are built, so itemSelectedAtIndexPath can
	 * toggle them when the row itself, not the box, is tapped.
	 */
	private CheckBox notificationCheckBox;
	private CheckBox pwdCheckBox;
	private CheckBox syncWifiCheckBox;

	/** 显示自动同步时间 */
	private static final int DIALOG_SHOW_AUTO_SYNC_BG = 1;

	/** 注销确认弹出框 */
	private static final int DIALOG_LOGIN_OUT = 2;

	/** 弹出关于对话框 */
	private static final int DIALOG_ABOUT = 3;

	/** 弹出设置字体大小 */
	private static final int DIALOG_FONTSIZE_CHOOSE = 4;

	/** 弹出设置升级时间 */
	private static final int DIALOG_UPGRADE_TIME = 5;

	/** 弹出设置笔记排序模式 */
	private static final int DIALOG_NOTE_SORT_MODE = 6;

	/** 弹出设置缩略图排序模式 */
	private static final int DIALOG_THUMB_MODE = 7;
	
	/** 弹出关注微信号对话框 */
	private static final int DIALOG_ATTENTION_WX = 8;
	
	/** 提示登录 */
	private static final int DIALOG_TOAST = 9;
	
	/** 选择加密方式  */
	private static final int DIALOG_ENCRYPT_SELECT = 10;
	
	/**
	 * Display labels from R.array.bg_sync_time; entry i is paired by index with timeListInt[i].
	 */
	private String[] timeList;
	/**
	 * Background sync intervals in minutes, matched by index to timeList; the value, not the
	 * index, is what gets stored.
	 */
	private int[] timeListInt;
	/**
	 * Created in onCreate with the parent activity as its context, then shown and dismissed by
	 * mHandler around the QR-code download.
	 */
	private ProgressDialog mProgress;
	/**
	 * Sectioned list adapter whose delegate is this activity, so all counts, rows and headers come
	 * from the callbacks below.
	 */
	private SectionListAdapter adapter;

	int[] synLocaltion = new int[2];
	int synWidth = 0;
	int synHeight = 0;
	int[] synTimeLocaltion = new int[2];
	int synTimeWidth = 0;
	int synTimeHeight = 0;
	int[] passwordLocaltion = new int[2];
	int passwordWidth = 0;
	int passwordHeight = 0;
	View view = null;
	View sysTimeView = null;
	View passwordView = null;
	private View mView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		View btnSync = findViewById(R.id.nav_sync_btn);
		// The shared nav-bar sync button is hidden here; the listener set below still ties it to a
		// forced sync, like the first row of the sync section.
		btnSync.setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.nav_title_label);
		title.setText(getString(R.string.menu_setting));
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		inflater = LayoutInflater.from(this);
		adapter = new SectionListAdapter();
		// The delegate is set before setAdapter so the adapter can ask this activity for counts
		// and views as soon as the list binds.
		adapter.delegate = this;
		getListView().setAdapter(adapter);
		getListView().setDivider(null);
		// Row clicks go to the adapter's own listener rather than to this activity directly.
		getListView().setOnItemClickListener(adapter.itemClickListener);
		timeList = getResources().getStringArray(R.array.bg_sync_time);
		timeListInt = new int[] { 0, 15, 30, 60, 1440 };
		// 手动强制同步
		ImageButton syncBtn = (ImageButton) findViewById(R.id.nav_sync_btn);
		syncBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Inote.instance.startSyncByAction();
			}
		});
		// Dialogs on this screen are built with getParent() as context, and this progress dialog
		// follows the same rule.
		mProgress=new ProgressDialog(getParent());
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sdo.note.sync");
        intentFilter.addAction("com.sdo.note.login");
        // Registered here and unregistered in onDestroy; this pairing must stay balanced or the
        // receiver leaks or unregister throws.
        registerReceiver(syncReceiver, intentFilter);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Redraw on each resume so values changed on other screens, such as password mode or login
		// state, show up in the rows.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(syncReceiver);
	}
	
	@Override
	public boolean onSearchRequested() {
		// When the parent is an ActivityGroup, the search request is handed to it so the hosting
		// screen handles search.
		Activity parent = getParent();
		if (parent instanceof ActivityGroup) {
			return parent.onSearchRequested();
		}
		return super.onSearchRequested();
	}

	@Override
	public int sectionCount() {
		// Seven sections, numbered 0 through 6 in the row and header callbacks.
		return 7;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SHOW_AUTO_SYNC_BG:
			return new AlertDialog.Builder(getParent())
					.setItems(timeList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(SettingListActivity.this);
							String prefix = "background_sync_time"
									+ Inote.getUserID();
							// -1 means never stored; it matches no list value, so the first choice
							// is always saved.
							int selectVal = preferences.getInt(prefix, -1);
							// Example: tapping the third entry (which = 2) stores timeListInt[2] =
							// 30 minutes.
							int selectListValue = timeListInt[which];
							if (selectVal != selectListValue) {
								preferences.edit().putInt(prefix,
										selectListValue).commit();
								adapter.notifyDataSetChanged();							
								// Every choice resets the background sync alarm (0 cancels it).
								// Any choice but 0 also starts a sync at once.
								Inote.instance.resetBgSyncAlarmService();
								if (which != 0) {
									Inote.instance.startSyncByNormalAuto();
								}
							}
						}
					}).create();
		case DIALOG_LOGIN_OUT:
			return new MKAlertDialogBuilder(getParent())
					.setMessage(getString(R.string.login_out_tip))
					.setPositiveButton(R.string.sign_out, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The logout action is reported before loginOut runs, while the
							// current user is still in place.
							UserAction unbindAction = new UserAction(
									"user.logout",
									"", new Date());
							DataReporter.getInstance().reportData(false, unbindAction);
							Inote.instance.loginOut();
						}
					}).setNegativeButton(R.string.cancel, null).create();

		case DIALOG_ABOUT:
			try {
				// If inflating or reading the about view fails, the exception is printed and the
				// default dialog creation is used instead.
				ScrollView inputServer = (ScrollView) LayoutInflater.from(
						getParent()).inflate(R.layout.input_aboutus_view, null);
				TextView text = (TextView) inputServer
						.findViewById(R.id.about_text);
				// LinkMovementMethod makes links inside the about text clickable.
				text.setMovementMethod(LinkMovementMethod.getInstance());
				return new AlertDialog.Builder(getParent())
						.setIcon(R.drawable.icon)
						.setTitle(
								getString(R.string.app_name) + " V"
										+ AppUtil.getAppVersionName(this))
						.setView(inputServer).setPositiveButton(
								R.string.alert_ok, null).create();
			} catch (Exception e) {
				e.printStackTrace();
				return super.onCreateDialog(id);
			}
		case DIALOG_FONTSIZE_CHOOSE:
			return new AlertDialog.Builder(getParent()).setItems(
					getResources().getStringArray(R.array.font_size),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(SettingListActivity.this);
							String prefix = "font_zise"
									+ Inote.getUserID();
							// Default index 1 matches the default the font-size row uses, so an
							// untouched setting shows the same entry here and there.
							int selectVal = preferences.getInt(prefix, 1);
							if (selectVal != which) {
								preferences.edit().putInt(prefix, which)
										.commit();
								adapter.notifyDataSetChanged();
							}
						}
					}).create();
		case DIALOG_UPGRADE_TIME:
			return new AlertDialog.Builder(getParent()).setItems(
					getResources().getStringArray(R.array.upgrade_time),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(SettingListActivity.this);
							String prefix = "upgrade_time"
									+ Inote.getUserID();
							int selectVal = preferences.getInt(prefix, 1);
							// Stores the value taken from Consts.timeUpgradeListInt, not the
							// index; the upgrade row maps it back to an index by searching that
							// table.
							int selectListValue = Consts.timeUpgradeListInt[which];
							if (selectVal != selectListValue) {
								preferences.edit().putInt(prefix,
										selectListValue).commit();
								adapter.notifyDataSetChanged();
							}
						}
					}).create();
		case DIALOG_NOTE_SORT_MODE:
			// Index 0 sorts by update time and 1 by creation time; the stored index is read back
			// by the sort row.
			String[] sortList = new String[] { getString(R.string.updatetime_sort), getString(R.string.createtime_sort) };
			return new AlertDialog.Builder(getParent()).setItems(sortList,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingListActivity.this);
							String prefix = "note_sort" + Inote.getUserID();
							int selectVal = preferences.getInt(prefix, 0);
							if (selectVal != which) {
								preferences.edit().putInt(prefix, which).commit();
								adapter.notifyDataSetChanged();
								// Sent only when the mode really changes; the "mode" extra carries
								// the new index for other screens to re-sort.
								Intent sort_mode_changed = new Intent(
										"sort_mode_changed");
								sort_mode_changed.putExtra("mode",
										which);
								sendBroadcast(sort_mode_changed);
							}
						}
					}).create();
		case DIALOG_THUMB_MODE:
			// Index 0 is latest and 1 is earliest; same store-and-broadcast pattern as the note
			// sort dialog.
			String[] thumbList = new String[] { getString(R.string.thumb_lastest), getString(R.string.thumb_earliest) };
			return new AlertDialog.Builder(getParent()).setItems(thumbList,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingListActivity.this);
							String prefix = "thumb_sort" + Inote.getUserID();
							int selectVal = preferences.getInt(prefix, 0);
							if (selectVal != which) {
								preferences.edit().putInt(prefix, which).commit();
								adapter.notifyDataSetChanged();
								Intent thumb_mode_changed = new Intent(
										"thumb_mode_changed");
								thumb_mode_changed.putExtra("mode",
										which);
								sendBroadcast(thumb_mode_changed);
							}
						}
					}).create();
		case DIALOG_TOAST: 
			// Shown to offline users who tap the WeChat follow row; confirming opens the login
			// screen.
			return new MKAlertDialogBuilder(getParent())
			 .setMessage(R.string.alert_login)
			 .setPositiveButton(R.string.review_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginNewOAActivity.show(getParent(),true);
					}
			 })
			.create();
		case DIALOG_ENCRYPT_SELECT: 
			// List entries map to lock modes as handleEncryptSelect treats them: 0 off, 1
			// PwdSettingActivity, 2 GestureSettingActivity.
			return new AlertDialog.Builder(getParent()).setItems(
				  getResources().getStringArray(R.array.encrypt_array),
				  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The current mode is read at click time, so choosing the mode already
							// in force does nothing.
							int mode = TabManagerActivity.checkNeedShowLockActivity();
							if(mode != which){
								handleEncryptSelect(which,mode);
							}
						}
				   }).create();
		}
		
		// Ids not handled above fall through to the default implementation.
		return super.onCreateDialog(id);
	}

	@Override
	public int rowsInSection(int section) {
		int itemCount = 0;
		if (section == 0) {
			itemCount = 1;
		} else if (section == 1) {
			// Offline users get two rows (login, register); signed-in users get four (account,
			// quota, level, switch account).
			itemCount = Inote.getUser_2().isOffLineUser() ? 2 : 4;
		} else if (section == 2) {
			itemCount = 3;
		} else if (section == 3) {
			String pwd = getCurrentPwd();
			// A stored password of at least four characters adds the change-password row; null or
			// shorter gives only the mode row.
			boolean isSetPwd = !((pwd == null) || (pwd.length() < 4));
			itemCount = isSetPwd ? 2 : 1;
		} else if (section == 4) {
			itemCount = 4;
		} else if (section == 5) {
			itemCount = 5;
		} else if (section == 6) {
			itemCount = 1;
		} else if(section == 7){
			itemCount = 1;
		}
		return itemCount;
	}

	@Override
	public View viewForRowAtIndexPath(SectionListAdapter.IndexPath path) {
		View view = null;
		if (path.section == 0) {
			view = inflater.inflate(R.layout.setting_row, null);
			// The single row of this section hides its separator line.
			view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
			TextView textView = (TextView) view.findViewById(R.id.text);
			switch (path.row) {
			case 0:
				textView.setText(R.string.android_user_survey);
				break;
			case 1:
				textView.setText(R.string.android_pay_test);
				break;
			}
			View corner_mv = view.findViewById(R.id.cate_corner);
			corner_mv.setVisibility(View.VISIBLE);
		} else if (path.section == 1) {
			//账号管理
			switch (path.row) {
			case 0:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView userTextView = (TextView) view.findViewById(R.id.text);
				if (Inote.getUser_2().isOffLineUser()) {
					userTextView.setText(R.string.login_btn);
					View corner_mv = view.findViewById(R.id.cate_corner);
					corner_mv.setVisibility(View.VISIBLE);
				} else {
					String lastUserName = Inote.getUser_2().getNickName();
					int accountTypeString = R.string.account_maiku;
					// Stored login_type picks the account label: 0 and 1 use lastUserName, while 2
					// and 3 keep the nickname and only change the label.
					int loginType = mPreferences.getInt(
							"login_type", 0);
					if (loginType == 0) {
						accountTypeString = R.string.account_maiku;
						lastUserName = mPreferences.getString(
								"lastUserName", null);
					} else if (loginType == 1) {
						lastUserName = mPreferences.getString(
								"lastUserName", null);
						// Example: a stored "+86123" becomes "123", dropping the country prefix
						// before display.
						if (lastUserName != null
								&& lastUserName.startsWith("+86")) {
							lastUserName = lastUserName.substring(3);
						}
						accountTypeString = R.string.account_snda;
					} else if (loginType == 2) {
						accountTypeString = R.string.account_sina;
					} else if (loginType == 3) {
						accountTypeString = R.string.account_qq;
					}
					// Fallback chain for an empty name: the lastUserName preference first, then
					// the fixed "手机账号" text.
					if (lastUserName == null
							|| !StringUtil.hasText(lastUserName)) {
						lastUserName = mPreferences.getString(
								"lastUserName", null);
					}
					if (lastUserName == null
							|| !StringUtil.hasText(lastUserName)) {
						lastUserName = "手机账号";
					}
					userTextView.setText(accountTypeString);
					TextView detailtext = (TextView) view
							.findViewById(R.id.detailtext);
					detailtext.setText(lastUserName);
				}
				break;
			case 1:
				if (Inote.getUser_2().isOffLineUser()) {
					view = inflater.inflate(R.layout.setting_row, null);
					TextView registerTextView = (TextView) view
							.findViewById(R.id.text);
					view.findViewById(R.id.btn_sep_line).setVisibility(
							View.GONE);
					registerTextView.setText(R.string.register_account_label);
					View corner_mv = view.findViewById(R.id.cate_corner);
					corner_mv.setVisibility(View.VISIBLE);
				} else {
					view = inflater.inflate(R.layout.setting_row_progressbar,
							null);
					TextView quota_text = (TextView) view
							.findViewById(R.id.text);
					ProgressBar quota_progress = (ProgressBar) view
							.findViewById(R.id.progress);
					quota_text.setText(R.string.zone_size);
					// Quota values are stored per user in bytes; defaults are 3072 for total and 0
					// for used.
					long total_quota = mPreferences.getLong(
							"total_quota"
									+ Inote.getUserID(), 3072);
					long used_quota = mPreferences.getLong(
							"used_quota"
									+ Inote.getUserID(), 0);
					// Percentage in floating point, e.g. used 536870912 of total 1073741824 gives
					// 50.0, formatted below as "50.00%".
					double rate = used_quota*100 / Double.parseDouble(total_quota+"");
					DecimalFormat df=new DecimalFormat("#0.00");
					String percent=df.format(rate)+"%";
					TextView detailtext_rate = (TextView) view
							.findViewById(R.id.detailtext);
					// Sizes shown in whole megabytes by integer division, so 536870912 bytes
					// becomes 512 and anything under 1 MB shows 0.
					detailtext_rate.setText(String.format(
							getResources().getString(R.string.zone_size_info),
							used_quota / 1024 / 1024,
							total_quota / 1024 / 1024, percent));
					// The bar uses the same truncated megabyte values for its max and progress.
					quota_progress.setMax((int) (total_quota / 1024 / 1024));
					quota_progress.setProgress((int) (used_quota / 1024 / 1024));
				}
				break;
			case 2:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView quota_text = (TextView) view.findViewById(R.id.text);
				TextView detailtext_rate = (TextView) view
						.findViewById(R.id.detailtext);
				// Per-user VIP flag picks the level label; this row has no tap action in
				// itemSelectedAtIndexPath.
				if (mPreferences.getBoolean(
						"is_vip" + Inote.getUserID(), false)) {
					detailtext_rate.setText(R.string.vip_account);
				} else {
					detailtext_rate.setText(R.string.normal_account);
				}
				quota_text.setText(R.string.account_level);
				View corner_mv = view.findViewById(R.id.cate_corner);
				corner_mv.setVisibility(View.GONE);
				break;
			case 3:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView userchangeTextView = (TextView) view
						.findViewById(R.id.text);
				userchangeTextView.setText(R.string.switch_account_label);
				View cornerUserChange = view.findViewById(R.id.cate_corner);
				cornerUserChange.setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
				break;
			}
		} else if (path.section == 2) {
			switch (path.row) {
			case 0:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView syncActionTextView = (TextView) view
						.findViewById(R.id.text);
				syncActionTextView.setText(getString(R.string.sync_now_action));

				// 显示最后同步时间
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				// Last sync time is stored per user in milliseconds; 0 means none stored, and the
				// detail text is then left as inflated.
				String lastTimeKeyByUserID = "lastSyncTime_prefix"
						+ Inote.getUserID();
				long timeLong = preferences.getLong(lastTimeKeyByUserID, 0l);
				if (timeLong != 0l) {
					Date lastSyncDate = new Date(timeLong);
					// Example output: "2020/01/02 03:04:05" style, 24-hour clock.
					DateFormat format = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					TextView detailText = (TextView) view
							.findViewById(R.id.detailtext);
					detailText.setText(format.format(lastSyncDate));
				}
				break;
			case 1:
				view = inflater.inflate(R.layout.setting_row_checkbox, null);
				TextView autoSyncTextView = (TextView) view
						.findViewById(R.id.text);
				autoSyncTextView.setText(getString(R.string.auto_sync_conf));
				syncWifiCheckBox = (CheckBox) view.findViewById(R.id.setting_check);
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				// Wi-Fi-only sync defaults to true when never set.
				final String wifiOnlyKey = "wifi_sync_only_prefix"+ Inote.getUserID();
				boolean isWifiOnly = preferences.getBoolean(wifiOnlyKey, true);
				syncWifiCheckBox.setChecked(isWifiOnly);
				syncWifiCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton compoundButton,
									boolean checked) {
								SharedPreferences preferences = PreferenceManager
										.getDefaultSharedPreferences(SettingListActivity.this);
								// The listener flips the stored value instead of using the checked
								// argument, so it stays correct only while the box starts from the
								// stored value.
								boolean isWifiOnly = preferences.getBoolean(wifiOnlyKey, true);
								preferences.edit().putBoolean(wifiOnlyKey, !isWifiOnly).commit();
							}
						});
				break;
			case 2:
				view = inflater.inflate(R.layout.setting_row, null);
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
				TextView timeSuncInterval = (TextView) view
						.findViewById(R.id.text);
				timeSuncInterval.setText(getString(R.string.auto_sync_time_interval));
				TextView detailtext_tv1 = (TextView) view
						.findViewById(R.id.detailtext);
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				String asTimeKey = "background_sync_time" + Inote.getUserID();
				// A missing value (-1) is replaced by 60 minutes and written back, so later reads
				// and the sync dialog see a real setting.
				int timeValue = preferences.getInt(asTimeKey, -1);
				if (timeValue == -1) {
					timeValue = 60;
					preferences.edit().putInt(asTimeKey, timeValue).commit();
				}
				// Finds the label index for the stored minutes; a value not in timeListInt leaves
				// idx at 0.
				int idx = 0;
				for (int n = 0; n < timeListInt.length; n++) {
					if (timeListInt[n] == timeValue) {
						idx = n;
						break;
					}
				}
				// The first (0) and last (1440) labels stand alone; the others get a minutes
				// suffix, e.g. 30 becomes timeList[2] + "分钟".
				if((idx == timeListInt.length-1) || (idx == 0)){
					detailtext_tv1.setText(timeList[idx]);
				}else{
					detailtext_tv1.setText(timeList[idx] + "分钟");
				}
				break;
			}
		} else if (path.section == 3) {
			switch (path.row) {
			case 0:
				view = inflater.inflate(R.layout.setting_row, null);
				String[] encrypt_array=getResources().getStringArray(R.array.encrypt_array);
				TextView zone_text = (TextView) view.findViewById(R.id.text);
				zone_text.setText(getString(R.string.local_pwd_label));
				// Only a logged-in user's current lock mode is shown; otherwise the first entry of
				// the array is displayed.
				if(Inote.isLogin()){
					((TextView) view.findViewById(R.id.detailtext)).setText(encrypt_array[TabManagerActivity.checkNeedShowLockActivity()]);
				}else{
					((TextView) view.findViewById(R.id.detailtext)).setText(encrypt_array[0]);
				}
				// When this is the only row of the section, its separator is hidden like other
				// last rows.
				if (rowsInSection(3) == 1) {
					view.findViewById(R.id.btn_sep_line).setVisibility(
							View.GONE);
				}
				break;
			case 1:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView modifyTextView = (TextView) view
						.findViewById(R.id.text);
				// Mode 1 labels the row for the text password; any other mode labels it for the
				// pattern password, matching the tap handling.
				if(TabManagerActivity.checkNeedShowLockActivity() == 1){
					modifyTextView
						.setText(getString(R.string.change_local_password_label));
				}else{
					modifyTextView
					.setText(getString(R.string.change_local_pattern_password_label));
				}
				View cornerModify = view.findViewById(R.id.cate_corner);
				cornerModify.setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
				break;
			}
		} else if (path.section == 4) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			switch (path.row) {
			case 0:
				view = inflater.inflate(R.layout.setting_row_checkbox,
				null);
				TextView textNotification = (TextView) view.findViewById(R.id.text);
				textNotification.setText(getString(R.string.notification_bar_setting));
				notificationCheckBox = (CheckBox) view.findViewById(R.id.setting_check);
				// The notification flag is a single global key, not suffixed with the user ID.
				boolean isNotification = preferences.getBoolean(
						"NotificationShow", true);
				notificationCheckBox.setChecked(isNotification);
				notificationCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingListActivity.this);
								boolean isNotifi = preferences.getBoolean("NotificationShow", true);								
								preferences.edit()
										.putBoolean("NotificationShow",!isNotifi)
										.commit();
								// isNotifi is the value before the flip, so true means the setting
								// was just turned off and the notification is removed.
								if (isNotifi) {
									UIUtil.cancelNotification(getBaseContext());
								} else {
									UIUtil.showNotification(getBaseContext());
								}
							}
						});
				break;
			case 1:
				view = inflater.inflate(R.layout.setting_row, null);
				TextView about_text = (TextView) view.findViewById(R.id.text);
				about_text.setText(getString(R.string.font_size));
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				// 获取最后选择的字体大小
				String sKey =  "font_zise" + Inote.getUserID();
				// Stored font index, default 1, used directly as an index into R.array.font_size.
				int fontIndex = preferences.getInt(sKey, 1);
				detailtext.setText("" + getResources().getStringArray(R.array.font_size)[fontIndex]);
				break;
			case 2:
				view = inflater.inflate(R.layout.setting_row, null);
				about_text = (TextView) view.findViewById(R.id.text);
				about_text.setText(getString(R.string.note_sort_setting));
				detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				sKey = "note_sort" + Inote.getUserID();
				int sortValue = preferences.getInt(sKey, 0);
				if (sortValue == 0) {
					detailtext.setText(getString(R.string.updatetime_sort));
				} else {
					detailtext.setText(getString(R.string.createtime_sort));
				}
				break;
			case 3:
				view = inflater.inflate(R.layout.setting_row_checkbox,
				null);
				TextView textLight = (TextView) view.findViewById(R.id.text);
				textLight.setText(getString(R.string.low_light));
				lightCheckBox = (CheckBox) view.findViewById(R.id.setting_check);
				// Low-light mode is stored per user, unlike the notification flag.
				final String name = "LowLight" + Inote.getUserID();
				boolean isLowLight = preferences.getBoolean(
						name, false);
				lightCheckBox.setChecked(isLowLight);
				lightCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								String lightName = "LowLight" + Inote.getUserID();
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingListActivity.this);
								boolean isLowLight = preferences.getBoolean(lightName, false);								
								preferences.edit()
										.putBoolean(lightName,!isLowLight)
										.commit();
								// As with notifications, the pre-flip value decides: it was on, so
								// the dimming is cleared; otherwise it is applied to the parent
								// activity.
								if (isLowLight) {
									UIUtil.cleanLowLight(getParent(),preferences);
								} else {
									UIUtil.lowLight(getParent(), preferences);
								}
							}
						});
				break;
			}
		} else if (path.section == 5) {
			view = inflater.inflate(R.layout.setting_row, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			switch (path.row) {
			case 0:
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);
				// Row 0 shows the app title with the installed version name as detail text.
				textView.setText(getString(R.string.title_main)+" ");
				detailtext.setText(AppUtil.getAppVersionName(getParent()));
				break;
			case 1:
				TextView weiboText = (TextView) view
						.findViewById(R.id.detailtext);
				textView.setText("新浪微博");
				weiboText.setText("weibo/samplenotes");
				break;
			case 2:
				ImageView top_img = (ImageView) view.findViewById(R.id.img_setting_row_ico);
				top_img.setImageResource(R.drawable.setting_yellowpoint);
				textView.setText(getString(R.string.invited_wx_friend));
				view.findViewById(R.id.cate_corner).setVisibility(View.VISIBLE);
				break;
			case 3:
				 top_img = (ImageView) view.findViewById(R.id.img_setting_row_ico);
				 top_img.setImageResource(R.drawable.setting_yellowpoint);
				TextView weixinTextView = (TextView) view
						.findViewById(R.id.detailtext);
				textView.setText(getString(R.string.attention_wx));
				weixinTextView.setText(getString(R.string.write_wx));
				break;
			case 4:
				textView.setText("用户隐私协议");
				view.findViewById(R.id.cate_corner).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_sep_line).setVisibility(View.GONE);
				break;
			}		
		} else if (path.section == 6) {
			view = inflater.inflate(R.layout.setting_row, null);
			// The row index is shifted by one before matching, so the single row reported for this
			// section (index 0) renders as the version-check entry (1); itemSelectedAtIndexPath
			// applies the same shift so display and tap agree.
			path.row++;
			if (path.row == 0) {
				view.findViewById(R.id.btn_sep_line).setVisibility(
						View.VISIBLE);
				TextView textTime = (TextView) view.findViewById(R.id.text);
				textTime.setText(getString(R.string.upgrade_time));
				TextView detailtext = (TextView) view
						.findViewById(R.id.detailtext);

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				String skey = "upgrade_time" + Inote.getUserID();
				int timevalue = preferences.getInt(skey, 1);
				int idx = 0;
				// Maps the stored upgrade value back to a label index by search; an unmatched
				// value shows the first label.
				for (int n = 0; n < Consts.timeUpgradeListInt.length; n++) {
					if (Consts.timeUpgradeListInt[n] == timevalue) {
						idx = n;
						break;
					}
				}
				detailtext.setText(getResources().getStringArray(
						R.array.upgrade_time)[idx]);
			} else if (path.row == 1) {
				newAppTextView = (TextView) view
						.findViewById(R.id.text);
				newAppTextView.setText(getString(R.string.check_new_version_btn_title));
				View newAppCycleView = view.findViewById(R.id.cate_corner);
				newAppCycleView.setVisibility(View.VISIBLE);
			}
		} else if(path.section ==7){
			mView = inflater.inflate(R.layout.application_promotion_layout, null);
			// Grid of promoted apps; its height is set from its children with a 10 dp spacing so
			// it sits fully inside the outer list.
			GridView applicationGridView = (GridView)mView.findViewById(R.id.application_grid);
			gridAdapter = new ApplicationGridAdapter(getParent());
			applicationGridView.setAdapter(gridAdapter);
			applicationGridView.setOnItemClickListener(gridAdapter.getOnItemClickListener());
			Utility utility=new Utility();
			utility.setGridViewHeightBasedOnChildren(applicationGridView,DisplayUtil.dip2px(this, 10));
			view=mView;
		}
		return view;
	}

	@Override
	public View viewForHeaderInSection(int section) {
		// Every header is a new setting_header view; any section above 6 gets the recommended-apps
		// title.
		View view = inflater.inflate(R.layout.setting_header, null);
		TextView textView_header = (TextView) view.findViewById(R.id.text);
		if (section == 0) {
			textView_header.setText(getString(R.string.survey_section_title));
		}else if (section == 1) {
			String headerString;
			// Offline users see a prefix plus the offline-account label; signed-in users get the
			// generic account-settings title.
			if (Inote.getUser_2().isOffLineUser()) {
				headerString = getString(R.string.account_prefix_label)
						+ getString(R.string.offline_user_account);
			} else {
				String lastUserName = Inote.getUser_2().getNickName();
				if (lastUserName == null
						|| !StringUtil.hasText(lastUserName)) {
					lastUserName = mPreferences.getString(
							"lastUserName", null);
				}
				headerString=getString(R.string.account_setting);
			}
			textView_header.setText(headerString);
		} else if (section == 2) {
			textView_header
					.setText(getString(R.string.sync_setting_section_label));
		} else if (section == 3) {
			textView_header.setText(getString(R.string.safe_setting_label));
		} else if (section == 4) {
			textView_header.setText(getString(R.string.browse_setting));
		} else if (section == 5) {
			textView_header.setText(getString(R.string.about_app_section_label));
		} else if (section == 6) {
			textView_header.setText(getString(R.string.upgrade_setting));
		} else {
			textView_header.setText(R.string.more_recommend_apps);
		}
		return view;
	}

	@Override
	public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		// Branches must match the row layouts above; section 0 opens the feedback screen whichever
		// row is tapped.
		if (indexPath.section == 0) {
			if (indexPath.row == 0) {
				Intent intent = new Intent(this,FeedbackActivity.class);
				getParent().startActivity(intent);

			} else{
				Intent intent = new Intent(this,FeedbackActivity.class);
				getParent().startActivity(intent);
			}
		} else if (indexPath.section == 1) {
			if (indexPath.row == 0) {
					// The account row only acts for offline users, sending them to login.
					if(Inote.getUser_2().isOffLineUser()){
						LoginNewOAActivity.show(getParent(),true);
					}
			} else if (indexPath.row == 1) {
				if (Inote.getUser_2().isOffLineUser()) {
					EmailRegisterActivity.show(getParent());
				}
			} else if (indexPath.row == 2) {

			} else {
				// Reached for row 3, which exists only for signed-in users, and asks to confirm
				// logout.
				showDialog(DIALOG_LOGIN_OUT);
			}
		} else if (indexPath.section == 2) {
			if (indexPath.row == 0) {
				Inote.instance.startSyncByAction();
			} else if (indexPath.row == 1) {
				// Toggling the box fires its change listener, which writes the preference, so
				// tap-on-row and tap-on-box behave the same.
				syncWifiCheckBox.setChecked(syncWifiCheckBox.isChecked() ? false : true);
			} else if (indexPath.row == 2) {
				showDialog(DIALOG_SHOW_AUTO_SYNC_BG);
			} else if (indexPath.row == 3) {
				autoSyncCheckBox.setChecked(autoSyncCheckBox.isChecked() ? false
						: true);
			}
		} else if (indexPath.section == 3) {
			if (indexPath.row == 0) {
				showDialog(DIALOG_ENCRYPT_SELECT);			
			}else if(indexPath.row == 1) {
				int mode = TabManagerActivity.checkNeedShowLockActivity();
				if(mode == 1){
					PwdSettingActivity.showForUpdate(getParent());
				}else{
					GestureSettingActivity.showForUpdate(getParent());
				}
			}
		} else if (indexPath.section == 4) {
			if (indexPath.row == 0) {
				notificationCheckBox.setChecked(notificationCheckBox.isChecked() ? false : true);
			} else if (indexPath.row == 1) {
				showDialog(DIALOG_FONTSIZE_CHOOSE);
			} else if (indexPath.row == 2) {
				showDialog(DIALOG_NOTE_SORT_MODE);
			} else if (indexPath.row == 3) {
				lightCheckBox.setChecked(lightCheckBox.isChecked() ? false : true);
			}
		} else if (indexPath.section == 6) {
			// Same one-step shift as in viewForRowAtIndexPath, so the single row triggers the
			// version check.
			indexPath.row++;
			if (indexPath.row == 0) {
				showDialog(DIALOG_UPGRADE_TIME);
			} else if (indexPath.row == 1) {
				checkNewAppAction();
			}
		} else if (indexPath.section == 5) {
			int row = indexPath.row;
			if (row == 0) {
				showDialog(DIALOG_ABOUT);
			} else if (row == 1) {
				Uri u = Uri.parse("http://www.weibo.cn/samplenotes");
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				getParent().startActivity(i);
			} else if(row==2){
				shareMKToWXFriend();
			} else if (row == 3) {
				// Following on WeChat needs an account and a connection; offline users get the
				// login prompt and no network gives a toast.
				if (Inote.getUser_2().isOffLineUser()) {
					showDialog(DIALOG_TOAST);
				} else {
					if (Inote.isConnected()) {
						// The QR image is saved to external storage, so storage is checked before
						// any download starts.
						if (validatdSDcard()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Message 1 shows the progress dialog on the handler's thread
									// before the blocking network call.
									mHandler.sendEmptyMessage(1);
									byte[] data = MaiKuHttpApiV2.getQRCode();
									Bitmap bitMap = null;
									if (data != null) {
										// A null download skips saving, and the null bitmap in
										// message 2 makes the handler show the failure toast.
										bitMap = copyQRcodeToFile(data);
									}
									Message mess = new Message();
									mess.obj = bitMap;
									mess.what = 2;
									mHandler.sendMessage(mess);
								}
							}).start();
						}
					} else {
						showToast(getString(R.string.connection_error));
					}
				}
			} else if (row == 4) {
				Uri u = Uri.parse("http://m.app.example/home/privacy");
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				getParent().startActivity(i);
			}
		}
	}
	
	/**
	 * 将麦库推荐给微信好友
	 */
	public void shareMKToWXFriend(){
		// Without WeChat installed the share stops with a toast and no request is sent.
		if(!Inote.mWXAPI.isWXAppInstalled()){
			showToast(getString(R.string.install_wx));
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getString(R.string.app_download_url);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.invited_title);
		msg.description = getString(R.string.invited_body);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as a transaction id for this share request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// WXSceneSession sends the web page link to a chat instead of the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		Inote.mWXAPI.sendReq(req);
	}

	private void openPwdSettingHandler() {
		// Offline users are told a password needs an account and are sent to login; others open
		// the new-password screen.
		if (Inote.getUser_2().isOffLineUser()) {
			showToast(getString(R.string.pwd_setting_acount_limit_label));
			LoginNewOAActivity.show(getParent(),true);
		} else {
			PwdSettingActivity.showForNew(getParent());
		}
	}

	public String getCurrentPwd() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Local password is stored per user under "key_" plus the user ID; null means none has
		// been set.
		String key = "key_" + Inote.getUserID();
		return preferences.getString(key, null);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// True only when at least one activity can handle the intent with MATCH_DEFAULT_ONLY.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * 检测新版本操作
	 */
	public void checkNewAppAction() {
		// Without a connection only a toast is shown; otherwise the version check runs with the
		// flags passed to AppUtil.
		if (!Inote.isConnected()) {
			showToast(getString(R.string.connection_error));
		} else {
			AppUtil.startVersionCheck(this, true, false);
		}
	}

	public void showToast(String str) {
		// Cancelling the previous toast keeps only the newest message on screen.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG);
		mToast.show();
	}

	/**
	 * Handler created with the activity so the worker thread's messages run on the main thread: 1
	 * opens progress, 2 closes it and shows the result.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Progress cannot be dismissed by the user, so it stays until message 2 arrives.
				mProgress.setCancelable(false);
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.setMessage(getString(R.string.prepare_qrcode));
				mProgress.show();
				break;
			case 2:
				mProgress.dismiss();
				// msg.obj carries the saved bitmap, or null when download or decoding failed.
				final Bitmap bit_map = (Bitmap) msg.obj;
				if (bit_map != null) {
					ScrollView view = (ScrollView) LayoutInflater.from(
							getParent()).inflate(R.layout.dialog_attention_wx,
							null);
					new AlertDialog.Builder(getParent())
							.setView(view)
							.setTitle(R.string.attention_write_wx)
							.setIcon(R.drawable.icon)
							.setPositiveButton(R.string.attention,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Opens the WeChat launcher directly; if that activity
											// is missing, the catch shows the install prompt
											// instead of crashing.
											Intent openWeixinIntent = new Intent();
											openWeixinIntent.setComponent(new ComponentName("com.tencent.mm",
													"com.tencent.mm.ui.LauncherUI"));
											openWeixinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											try{
												startActivity(openWeixinIntent);
											}catch(ActivityNotFoundException e){
												showToast(getString(R.string.install_wx));
												e.printStackTrace();
											}
										}
									}).setNegativeButton(R.string.cancel, null).create().show();
				} else {
					showToast("二维码生成失败");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as unhandled here and skips super, so this child activity does not run
		// the default back handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 返回键不在此处理
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean validatdSDcard() {
		if (IOUtil.isRemovedSDCard()) {
			showToast(getString(R.string.attach_download_tip));
		} else if (StorageUtil.getAvailableSDCardStorage() < 50 * 1024 * 1024) {
			showToast(getString(R.string.sdcard_is_full));
		} else {
			return true;
		}
		return false;
	}
	private Bitmap copyQRcodeToFile(byte[] byteArry){
		// Bytes that do not decode to an image give null, and nothing is written.
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArry, 0, byteArry.length);
		if (bitmap == null) {
			return null;
		}
		// Image goes into a fixed folder at the root of external storage, created on first use.
		File root = new File(Environment.getExternalStorageDirectory(), "/麦库微信二维码");
		if (!root.exists()) {
			root.mkdir();
		}
		File file = new File(root, "qrcode_for_mk.jpg");
		// Any earlier copy is removed so each download replaces the file rather than failing to
		// create it.
		if(file.exists()){
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// JPEG at quality 100; the stream is closed in finally even if compress or flush
				// throws.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}			
		// The media scanner broadcast makes the saved image visible in gallery apps; it is sent
		// even when writing failed, and the bitmap is still returned.
		Intent scanFileIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		scanFileIntent.setData(uri);
		sendBroadcast(scanFileIntent);
		return bitmap;
	}
	
	private void handleEncryptSelect(int select,int mode){
		// mode is the current lock mode and select the chosen one; each pair opens the screen for
		// that transition.
		if(select != mode){
			// From gesture (2): 0 closes it, 1 changes to password. From password (1): 0 closes
			// it, 2 changes to gesture.
			switch(mode){
			case 2:
				if(select == 0){
					GestureSettingActivity.showForClose(getParent());
				} else if(select == 1){
					GestureSettingActivity.showForChange(getParent());
				}
			break;
			case 1:
				if(select == 0){
					PwdSettingActivity.showForClose(getParent());
				} else if(select == 2){
					PwdSettingActivity.showForChange(getParent());
				}
			break;
			case 0:
				// From no lock (0), offline users are sent to login; others set up a new password
				// (1) or gesture (2).
				if (Inote.getUser_2().isOffLineUser()) {
					showToast(getString(R.string.pwd_setting_acount_limit_label));
					LoginNewOAActivity.show(getParent(),true);
				} else {
					if(select == 1){
						PwdSettingActivity.showForNew(getParent());
					} else if(select == 2){
						GestureSettingActivity.showForNew(getParent());
					} 
				}
			break;
			}
		}
	}
	
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Login refreshes the rows right away, since account sections and row counts depend on
            // the user.
            if("com.sdo.note.login".equals(action)){
            	adapter.notifyDataSetChanged();
            }else if ("com.sdo.note.sync".equals(action)) {
            	String method = intent.getStringExtra("key");
            	// Only the sync broadcast whose "key" extra is "servie_end" refreshes the list, so
            	// the last sync time is redrawn once sync ends.
            	if("servie_end".equals(method)){
            		adapter.notifyDataSetChanged();
            	}
            }
        }
    };

}
