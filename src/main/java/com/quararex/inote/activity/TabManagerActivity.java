/*
 * The activity runs the main screen. It holds a TabHost with four tab pages (notes, categories,
 * tags, settings), each launched as a child activity and switched by custom TabButtons. A centre
 * button fans five shortcut buttons out along an arc; they create notes or open CaptureActivity.
 * onCreate handles data-upgrade and share-link checks, lays out the views, and queues four jobs on
 * a single-thread executor: tab building (handed back to mHandler), the first sync, log upload,
 * and push registration through run(). Broadcast receivers react to logout, login, low storage and
 * app-update events. onResume handles the unlock screen, the widget reload and a once-a-day log
 * post.
 */
package com.quararex.inote.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.tabgroup.CategoryTabGroupActivity;
import com.quararex.inote.activity.tabgroup.TagListTabGroupActivity;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.ExceptionUtils;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.MaikuDownloader;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.NetWorkUtil;
import com.quararex.inote.util.Setting;
import com.quararex.inote.util.SoftWare;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.inote.widgets.TabButton;
import com.brareza.Zxing.api.CaptureActivity;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Runnable so the activity itself can be queued on executorService as the
 * push-registration job. Implements TagAliasCallback so it can be passed to
 * JPushInterface.setAliasAndTags; gotResult ignores the outcome.
 */
public class TabManagerActivity extends BaseActivityGroup implements
		TagAliasCallback, Runnable {

	/**
	 * Dialog ids are passed to showDialog and switched on in onCreateDialog. UPDATE_DIALOG (20)
	 * and DIALOG_UPDATE_APP (21) share this id space, so a new id must differ from all six.
	 */
	private static final int DIALOG_ABOUT = 1;

	private static final int DIALOG_LOGIN_OUT = 2;

	private static final int DIALOG_EXIT_ALERT = 3;

	private static final int DIALOG_SYNC_SURE = 4;

	private static final int DIALOG_UPDATE_APP = 21;

	/**
	 * Alias of this, used where anonymous classes need the activity rather than their own this,
	 * for example as the Context for NoteEditActivity.addShow and MaikuDownloader.
	 */
	private TabManagerActivity context = this;

	/**
	 * Stops a second LogPostTask from starting while one runs. onResume sets it before execute and
	 * onPostExecute clears it, so a resume during an upload does not post twice.
	 */
	private boolean isPostLog = false;

	private static final int UPDATE_DIALOG = 20;

	/**
	 * Public static flag. It is set true in onCreate and onNewIntent. It is set false on destroy,
	 * on the logout broadcast, and when a share link is handed to WelcomeActivity for an offline
	 * user.
	 */
	public static boolean isRuning = false;

	/**
	 * The first Back press by a signed-in user sets this and shows a toast; a second press while
	 * it is still true exits. Any click handled by mClickListener resets it, so the two presses
	 * must come without taps in between.
	 */
	public static boolean isFirstExit = false;

	/**
	 * Registered for the logout action in onCreate. It clears isRuning and closes this screen.
	 */
	private BroadcastReceiver finsihReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isRuning = false;
			finish();
		}
	};

	/**
	 * On a login broadcast, jumps to the first tab and schedules a login-style sync one second
	 * later through syncByDelay(true). That sync may ask first when wifi-only sync is on and wifi
	 * is down.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			tabHost.setCurrentTab(0);
			syncByDelay(true);
		}
	};

	private BroadcastReceiver outOfSizeReceiver = new BroadcastReceiver() {// 磁盘空间不足广播
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(TabManagerActivity.this,
					R.string.out_of_zone_zize_toast, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Default shared preferences, loaded early in onCreate. checkDataUpgrade, the executor jobs
	 * and onResume all read it, so it must be set before any of them run.
	 */
	private SharedPreferences prefs;

	/**
	 * Per-user preference key for low-light mode: the literal LowLight followed by the user id.
	 * onResume compares it with a freshly built key, so low-light is reapplied only after the user
	 * id changes.
	 */
	private String lightName;

	/**
	 * Tags given to the four tab specs in createHorizontalTab and used by setCurrentTabByTag in
	 * mClickListener; both places must use the same constants.
	 */
	private static final String TAB_NOTES = "1";

	private static final String TAB_CATEGOTRY = "2";

	private static final String TAB_TAG = "3";

	private static final String TAB_SETTING = "4";

	private TabHost tabHost;

	/**
	 * True when this launch follows a login: the isLogin extra, or, on a new intent, any user who
	 * is not offline. It chooses the action sync, with a possible confirmation, over the normal
	 * automatic sync.
	 */
	private boolean isShowForLogin = false;

	/**
	 * A single-thread pool, so the jobs queued in onCreate run one at a time in the order queued.
	 * onDestroy shuts it down.
	 */
	private ExecutorService executorService;

	private ImageView mCreatePhotoNoteButton = null;

	private ImageView mZxingButton = null;

	private ImageView mCreatePenNoteButton = null;

	private ImageView mCreateRecordNoteButton = null;

	private ImageView mCreateNoteButton = null;

	/**
	 * Clickable area around the centre button. The intrinsic width of its background sets the gap
	 * left between the categories and tags tabs.
	 */
	private RelativeLayout mTabNewContainer = null;

	/**
	 * Icon inside the centre container. It turns 45 degrees when the menu opens and back when it
	 * closes.
	 */
	private ImageView mTabNew = null;

	private TabButton mTabNotes = null;

	private TabButton mTabCategories = null;

	private TabButton mTabTags = null;

	private TabButton mTabSetting = null;

	/**
	 * Rotation about the icon's centre over 300 ms. Fill-after keeps the icon at 45 degrees for as
	 * long as the menu stays open.
	 */
	private RotateAnimation mOpenMenuAnimation = null;

	private RotateAnimation mCloseMenuAnimation = null;

	/**
	 * Paired in/out slides for each of the five path buttons, built in setupPathMenu from the
	 * screen size. Each in slide ends by making its button visible, and each out slide ends by
	 * hiding it.
	 */
	private TranslateAnimation mRecordInAnimation = null;

	private TranslateAnimation mRecordOutAnimation = null;

	private TranslateAnimation mZxingInAnimation = null;

	private TranslateAnimation mPenInAnimation = null;

	private TranslateAnimation mZxingOutAnimation = null;

	private TranslateAnimation mPenOutAnimation = null;

	private TranslateAnimation mPhotoInAnimation = null;

	private TranslateAnimation mPhotoOutAnimation = null;

	private TranslateAnimation mNewInAnimation = null;

	private TranslateAnimation mNewOutAnimation = null;

	/**
	 * Whether the five path buttons are out. Only openPathMenu sets it, and only cloasePathMenu
	 * clears it; cloasePathMenu does nothing while it is false.
	 */
	private boolean menuIsShown = false;

	/**
	 * One listener serves the centre button, the five path buttons and the four tab buttons,
	 * dispatching by view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isFirstExit = false;
			// The centre container toggles the menu; every other id closes it first.
			if (v.getId() == R.id.tab_new_container) {
				if (menuIsShown) {
					cloasePathMenu(true);
				} else {
					openPathMenu();
				}
			} else {
				switch (v.getId()) {
				case R.id.create_record_note:
					// Create actions close the menu without animation, hiding the buttons at once
					// because a new screen is about to open.
					cloasePathMenu(false);
					NoteEditActivity.addShow(context, NoteEditActivity.ACTION_RECORD);
					break;
				case R.id.create_pen_note:
					cloasePathMenu(false);
					NoteEditActivity.addShow(context, NoteEditActivity.ACTION_HANDWRITING);
					break;
				case R.id.create_photo_note:
					cloasePathMenu(false);
					NoteEditActivity.addShow(context, NoteEditActivity.ACTION_CAMERA);
					break;
				case R.id.zxing_btn:
					cloasePathMenu(false);
					zixing();
					break;
				case R.id.create_new_note:
					cloasePathMenu(false);
					NoteEditActivity.addShow(context, null);
					break;
				case R.id.tab_notes:
					// Tab switches close the menu with animation, select the tab page by tag, then
					// update all four TabButtons so exactly one is highlighted.
					cloasePathMenu(true);
					tabHost.setCurrentTabByTag(TAB_NOTES);
					mTabNotes.setSelect(true);
					mTabCategories.setSelect(false);
					mTabTags.setSelect(false);
					mTabSetting.setSelect(false);
					break;
				case R.id.tab_categories:
					cloasePathMenu(true);
					tabHost.setCurrentTabByTag(TAB_CATEGOTRY);
					mTabNotes.setSelect(false);
					mTabCategories.setSelect(true);
					mTabTags.setSelect(false);
					mTabSetting.setSelect(false);
					break;
				case R.id.tab_tags:
					cloasePathMenu(true);
					tabHost.setCurrentTabByTag(TAB_TAG);
					mTabNotes.setSelect(false);
					mTabCategories.setSelect(false);
					mTabTags.setSelect(true);
					mTabSetting.setSelect(false);
					break;
				case R.id.tab_setting:
					cloasePathMenu(true);
					tabHost.setCurrentTabByTag(TAB_SETTING);
					mTabNotes.setSelect(false);
					mTabCategories.setSelect(false);
					mTabTags.setSelect(false);
					mTabSetting.setSelect(true);
					break;
				default:
					break;

				}
			}
		}
	};

	/**
	 * Runs on the executor thread but only posts a message. TabHost setup has to happen on the
	 * main thread, where mHandler was created along with the activity.
	 */
	private Runnable loadTabRunnable = new Runnable() {
		@Override
		public void run() {
			// message 2: build the tabs
			MessageHandlerUtil.sendMessageToHandler(mHandler, 2);
		}
	};

	/**
	 * Starts the first sync unless a data upgrade is pending or there is no connection. After a
	 * login it uses the action sync. It first asks through message 1 when wifi-only is set and
	 * wifi is down, because the dialog must be shown on the main thread. Other launches start the
	 * normal automatic sync.
	 */
	private Runnable startSyncServerTabRunnable = new Runnable() {
		@Override
		public void run() {
			if (!prefs.getBoolean("upgrade_data", false)
					&& Inote.isConnected()) {
				if (isShowForLogin) {
					if (isShowDialogForLoginSync()) {
						// message 1: ask before syncing without wifi
						MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
					} else {
						Inote.instance.startSyncByAction();
					}
				} else {
					Inote.instance.startSyncByNormalAuto();
				}
			}
		}
	};

	/**
	 * Passes the activity to ExceptionUtils.uploadLog on the executor thread, after the tab and
	 * sync jobs.
	 */
	private Runnable uploadLogRunnable = new Runnable() {

		@Override
		public void run() {
			ExceptionUtils.uploadLog(context);
		}
	};

	/**
	 * Main-thread dispatcher for work started on the executor or by receivers: 1 sync
	 * confirmation, 2 build tabs, 3 update tip, 4 install prompt. The dialog cases skip showDialog
	 * while the activity is finishing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!isFinishing()) {
					showDialog(DIALOG_SYNC_SURE);
				}
				break;
			case 2:
				parseHorizontalTab();
				break;
			case 3:
				if (!TabManagerActivity.this.isFinishing()) {
					showDialog(UPDATE_DIALOG);
				}
				break;
			case 4:
				if (!TabManagerActivity.this.isFinishing()) {
					showDialog(DIALOG_UPDATE_APP);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. initViews must run before the tabs are built, because
		// createHorizontalTab clicks mTabNotes. tabHost is looked up before any job is queued, so
		// parseHorizontalTab never sees it null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_vertical);
		isRuning = true;

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Low-light is stored per user, so the key includes the user id; onResume reuses lightName
		// to notice a user change.
		lightName = "LowLight" + Inote.getUserID();
		boolean isLowLight = prefs.getBoolean(lightName, false);
		if (isLowLight) {
			UIUtil.lowLight(this, prefs);
		}

		// Runs before any sync is queued. When an upgrade is flagged, the sync job later sees
		// upgrade_data and skips.
		checkDataUpgrade();
		checkNoteShareRequest();

		initViews();
		setupPathMenu(getResources().getConfiguration());
		executorService = Executors.newFixedThreadPool(1);

		// A launch carrying the widget search action opens the system search UI straight away.
		String actionType = getIntent().getStringExtra("action_type");
		if ("com.note.sdo.WIDGET_SEARCH".equals(actionType)) {
			startSearch(null, false, Bundle.EMPTY, false);
		}

		tabHost = (TabHost) findViewById(R.id.tabHost);
		// Every receiver registered here is unregistered in onDestroy; adding one needs a matching
		// unregister there.
		registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
		registerReceiver(loginReceiver, new IntentFilter("com.sdo.note.login"));
		registerReceiver(outOfSizeReceiver, new IntentFilter("com.sdo.note.outofsize"));
		
		// One receiver handles both the update-available and the download-finished actions,
		// telling them apart by action.
		IntentFilter updateFilter = new IntentFilter(
				"com.sdo.note.app.update");
		updateFilter.addAction("com.sdo.note.app.download.finish");
		registerReceiver(updateServiceReceiver, updateFilter);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// When the search UI is cancelled, the soft keyboard is forced hidden for this window.
		searchManager
				.setOnCancelListener(new SearchManager.OnCancelListener() {

					@Override
					public void onCancel() {
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});

		// showForLogin marks the start right after a login; a later launch syncs as usual.
		isShowForLogin = getIntent().getBooleanExtra("isLogin", false);

		// Queued after isShowForLogin is read from the intent, so the sync job sees the right
		// mode; on one thread the tabs are requested first.
		executorService.execute(loadTabRunnable);
		executorService.execute(startSyncServerTabRunnable);

		// With external storage mounted, an update apk already on disk brings up the install
		// prompt after 3 seconds through message 4. Otherwise a version check starts only when
		// NetWorkUtil.isNetworkAvailable returns 0.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String apkPath = AppUtil.getAPKUpdate(context);
			if (apkPath != null) {
				mHandler.sendEmptyMessageDelayed(4, 3000);
			} else if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (NetWorkUtil
						.isNetworkAvailable(getApplicationContext()) == 0) {
					AppUtil.startVersionCheck(
							getApplicationContext(), true, true);
				}
			}
		}

		executorService.execute(uploadLogRunnable);// 上传log
		// The activity itself is the last job queued; see run for the push registration.
		executorService.execute(this);

		// 同步android设备信息到服务端
		if (Inote.isLogin() && Inote.isConnected()) {
			MaiKuHttpApiV2.updateUserInfo(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		isRuning = true;
		setIntent(intent);

		checkNoteShareRequest();

		isShowForLogin = !Inote.getUser_2().isOffLineUser();
		// 已登录用户直接显示便签列表
		if (isShowForLogin) {
			mTabNotes.performClick();
		}
	}

	/**
	 * Handles a share link in the intent data. An offline user is sent to WelcomeActivity and the
	 * link is kept in Inote.shareNoteUrl; showForLogin later puts it back as launch data. A
	 * signed-in user gets the part after the prefix opened in WebBrowserActivity, and the kept
	 * link is cleared. For example, the prefix followed by X opens X.
	 */
	private void checkNoteShareRequest() {
		Intent intent = getIntent();
		String url = intent.getDataString();
		if (url != null && url.startsWith("maiku://ShareNote/")) {
			if (Inote.getUser_2().isOffLineUser()) {
				isRuning = false;
				Inote.shareNoteUrl = url;
				// The same intent is retargeted, so its data and extras go to WelcomeActivity.
				// Like every start here, it passes through the overridden startActivity.
				intent.setClass(this, WelcomeActivity.class);
			} else {
				Inote.shareNoteUrl = null;
				url = url.substring("maiku://ShareNote/".length());
				intent = new Intent(this, WebBrowserActivity.class);
				intent.setData(Uri.parse(url));
			}
			startActivity(intent);
		}
	}

	private void checkDataUpgrade() {
		// Opening the database runs DataHelper.onUpgrade, which sets the flag read here.
		MaiKuStorageV2.getInstance().getReadOnlyDb();
		if (prefs.getBoolean("upgrade_data", false)) {
			startActivity(new Intent(this, DataUpgradeActivity.class));
			Inote.instance.stopSync();
		}
	}

	/**
	 * Binds the four tab buttons and the centre container to mClickListener, prepares the two
	 * centre rotations, and opens a gap in the tab row for the centre button.
	 */
	private void initViews() {
		mTabNotes = (TabButton) findViewById(R.id.tab_notes);
		mTabNotes.setOnClickListener(mClickListener);

		mTabCategories = (TabButton) findViewById(R.id.tab_categories);
		mTabCategories.setOnClickListener(mClickListener);

		mOpenMenuAnimation = new RotateAnimation(0f, 45f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mOpenMenuAnimation.setDuration(300);
		mOpenMenuAnimation.setFillAfter(true);

		mCloseMenuAnimation = new RotateAnimation(45f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mCloseMenuAnimation.setDuration(300);
		mCloseMenuAnimation.setFillAfter(true);

		mTabNew = (ImageView) findViewById(R.id.tab_new);

		mTabTags = (TabButton) findViewById(R.id.tab_tags);
		mTabTags.setOnClickListener(mClickListener);

		mTabSetting = (TabButton) findViewById(R.id.tab_setting);
		mTabSetting.setOnClickListener(mClickListener);

		mTabNewContainer = (RelativeLayout) findViewById(R.id.tab_new_container);
		mTabNewContainer.setOnClickListener(mClickListener);

		// The gap is half the container background's width on each side. If the drawable reports
		// no intrinsic width (0), the path_tab_width dimension is used instead. Example: a 120 px
		// background gives categories a 60 px right margin and tags a 60 px left margin.
		int w = mTabNewContainer.getBackground().getIntrinsicWidth();
		if (w == 0) {
			w = getResources().getDimensionPixelSize(R.dimen.path_tab_width);
		}
		LinearLayout.LayoutParams categoriesParams = (LinearLayout.LayoutParams) mTabCategories.getLayoutParams();
		categoriesParams.rightMargin = w / 2;
		mTabCategories.setLayoutParams(categoriesParams);

		LinearLayout.LayoutParams tagsParams = (LinearLayout.LayoutParams) mTabTags.getLayoutParams();
		tagsParams.leftMargin = w / 2;
		mTabTags.setLayoutParams(tagsParams);

	}

	/**
	 * Opens CaptureActivity as a new task from the base context, through the overridden
	 * startActivity.
	 */
	private void zixing() {
        Intent intent = new Intent(getBaseContext(), CaptureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	/**
	 * Does nothing when the menu is closed. With animation, the icon turns back and each button
	 * runs its out slide, whose listener hides it at the end. Without animation, the rotation is
	 * cleared and the buttons are hidden at once. menuIsShown is cleared immediately in both
	 * cases, so a tap during the out slide opens the menu again.
	 */
	private void cloasePathMenu(boolean withAnimation) {
		if (menuIsShown) {
			if (withAnimation) {
				mTabNew.startAnimation(mCloseMenuAnimation);

				mCreateRecordNoteButton.startAnimation(mRecordOutAnimation);
				mCreatePenNoteButton.startAnimation(mPenOutAnimation);
				mCreatePhotoNoteButton.startAnimation(mPhotoOutAnimation);
				mCreateNoteButton.startAnimation(mNewOutAnimation);
				mZxingButton.startAnimation(mZxingOutAnimation);

			} else {
				mTabNew.clearAnimation();

				mCreateRecordNoteButton.setVisibility(View.GONE);
				mCreatePenNoteButton.setVisibility(View.GONE);
				mCreatePhotoNoteButton.setVisibility(View.GONE);
				mCreateNoteButton.setVisibility(View.GONE);
				mZxingButton.setVisibility(View.GONE);
			}
			menuIsShown = false;
		}
	}

	/**
	 * Sets a button's final visibility when its slide ends: operate 1 shows it, any other value
	 * hides it, and a null view is left alone. A TranslateAnimation moves only the drawing, so
	 * visibility has to be set explicitly here.
	 */
	private class MyAnimationListener implements Animation.AnimationListener {
		private View mView = null;
		private int operated = 1; // 0-hide 1-show

		public MyAnimationListener(View view, int operate) {
			mView = view;
			operated = operate;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (operated == 1 && mView != null) {
				mView.setVisibility(View.VISIBLE);
			} else {
				if (mView != null) {
					mView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Each button is made visible before its in slide starts, so it draws while sliding; the in
	 * listener sets VISIBLE again at the end. Its only caller, mClickListener, reaches it only
	 * while the menu is closed.
	 */
	private void openPathMenu() {
		mTabNew.startAnimation(mOpenMenuAnimation);

		mCreateRecordNoteButton.setVisibility(View.VISIBLE);
		mCreateRecordNoteButton.startAnimation(mRecordInAnimation);

		mCreatePenNoteButton.setVisibility(View.VISIBLE);
		mCreatePenNoteButton.startAnimation(mPenInAnimation);

		mCreatePhotoNoteButton.setVisibility(View.VISIBLE);
		mCreatePhotoNoteButton.startAnimation(mPhotoInAnimation);

		mCreateNoteButton.setVisibility(View.VISIBLE);
		mCreateNoteButton.startAnimation(mNewInAnimation);

		mZxingButton.setVisibility(View.VISIBLE);
		mZxingButton.startAnimation(mZxingInAnimation);

		menuIsShown = true;
	}

	/**
	 * Places the five path buttons on an arc of radius 120 dp centred on the middle of the tab
	 * bar, then builds each slide from the button's offset to that centre. Width comes from the
	 * display metrics, so a second call recomputes everything for the current screen width.
	 */
	private void setupPathMenu(Configuration configuration) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int pathWidth = dm.widthPixels;
		mCreateRecordNoteButton = (ImageView) findViewById(R.id.create_record_note);
		mCreateRecordNoteButton.setOnClickListener(mClickListener);

		// Each button is treated as 54 dp square. The margins below locate its edge so that its
		// centre lands on the arc.
		int menuHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 54, dm);
		int tabHeight = findViewById(R.id.tab_layout).getBackground()
				.getIntrinsicHeight();

		int r = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				120, dm);

		// Points lie at 60, 30 and 90 degrees above the horizontal. The horizontal part is r·cos;
		// the vertical part is half the tab height plus r·sin. Example at 1.5 density, 480 px
		// wide, tab height 80: r = 180 and button = 81 px (half 40). Point 1 gets a side margin of
		// 240 − 90 − 40 = 110 and a bottom margin of (int)(40 + 155.9 − 40) = 155.
		int horizontalMargin1 = (int) (pathWidth / 2 - r * Math.cos(Math
				.toRadians(60)) - menuHeight / 2);
		int verticalMargin1 = (int) (tabHeight / 2 + r
				* Math.sin(Math.toRadians(60)) - menuHeight / 2);
		int horizontalMargin2 = (int) (pathWidth / 2 - r * Math.cos(Math
				.toRadians(30)) - menuHeight / 2);
		int verticalMargin2 = (int) (tabHeight / 2 + r
				* Math.sin(Math.toRadians(30)) - menuHeight / 2);
		int horizontalMargin3 = pathWidth / 2 - menuHeight / 2;
		int verticalMargin3 = tabHeight / 2 + r - menuHeight / 2;

		// Undoes the margins to get each button's offset from the bar centre, where the slides
		// start or end. With the example numbers, x1 = 240 − 110 − 40 = 90 and y1 = 40 + 155 − 40
		// = 155.
		float x1 = pathWidth / 2 - horizontalMargin1 - menuHeight / 2;
		float y1 = menuHeight / 2 + verticalMargin1 - tabHeight / 2;
		float x2 = pathWidth / 2 - horizontalMargin2 - menuHeight / 2;
		float y2 = menuHeight / 2 + verticalMargin2 - tabHeight / 2;
		float x3 = pathWidth / 2 - horizontalMargin3 - menuHeight / 2;
		float y3 = menuHeight / 2 + verticalMargin3 - tabHeight / 2;

		// Record takes the 30-degree point measured from the right edge and the new-note button
		// mirrors it from the left. Pen and the CaptureActivity button share the 60-degree point
		// the same way.
		RelativeLayout.LayoutParams recordParams = (RelativeLayout.LayoutParams) mCreateRecordNoteButton
				.getLayoutParams();
		recordParams.bottomMargin = verticalMargin2;
		recordParams.rightMargin = horizontalMargin2;
		mCreateRecordNoteButton.setLayoutParams(recordParams);

		mCreatePenNoteButton = (ImageView) findViewById(R.id.create_pen_note);
		mCreatePenNoteButton.setOnClickListener(mClickListener);

		RelativeLayout.LayoutParams penParams = (RelativeLayout.LayoutParams) mCreatePenNoteButton
				.getLayoutParams();
		penParams.bottomMargin = verticalMargin1;
		penParams.rightMargin = horizontalMargin1;
		mCreatePenNoteButton.setLayoutParams(penParams);

		mCreatePhotoNoteButton = (ImageView) findViewById(R.id.create_photo_note);
		mCreatePhotoNoteButton.setOnClickListener(mClickListener);

		RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) mCreatePhotoNoteButton
				.getLayoutParams();
		// horizontalMargin3 is measured from the left and centres the button, so x3 is 0 and the
		// photo button slides only vertically.
		photoParams.bottomMargin = verticalMargin3;
		photoParams.leftMargin = horizontalMargin3;
		mCreatePhotoNoteButton.setLayoutParams(photoParams);
		
		// ZXING
		mZxingButton = (ImageView) findViewById(R.id.zxing_btn);
		mZxingButton.setOnClickListener(mClickListener);
		RelativeLayout.LayoutParams zxingParams = (RelativeLayout.LayoutParams) mZxingButton
				.getLayoutParams();
		zxingParams.bottomMargin = verticalMargin1;
		zxingParams.leftMargin = horizontalMargin1;
		mZxingButton.setLayoutParams(zxingParams);

		mCreateNoteButton = (ImageView) findViewById(R.id.create_new_note);
		mCreateNoteButton.setOnClickListener(mClickListener);

		RelativeLayout.LayoutParams newNoteParams = (RelativeLayout.LayoutParams) mCreateNoteButton
				.getLayoutParams();
		newNoteParams.bottomMargin = verticalMargin2;
		newNoteParams.leftMargin = horizontalMargin2;
		mCreateNoteButton.setLayoutParams(newNoteParams);

		// All ten slides take 200 ms, easing in and decelerating out. Offsets are relative to the
		// laid-out spot. A right-side button's in slide starts at (−x, y), toward the bar centre,
		// and ends at (0, 0); its out slide runs in reverse. Left-side buttons use +x.
		final long duration = 200;

		final AccelerateDecelerateInterpolator inInterpolator = new AccelerateDecelerateInterpolator();

		final DecelerateInterpolator outInterpolator = new DecelerateInterpolator();

		// ****************************************************************************************

		mRecordInAnimation = new TranslateAnimation(-x2, 0f, y2, 0f);
		mRecordInAnimation.setDuration(duration);
		mRecordInAnimation.setInterpolator(inInterpolator);
		mRecordInAnimation.setAnimationListener(new MyAnimationListener(
				mCreateRecordNoteButton, 1));

		mRecordOutAnimation = new TranslateAnimation(0f, -x2, 0f, y2);
		mRecordOutAnimation.setDuration(duration);
		mRecordOutAnimation.setInterpolator(outInterpolator);
		mRecordOutAnimation.setAnimationListener(new MyAnimationListener(
				mCreateRecordNoteButton, 0));

		// ****************************************************************************************

		mPenInAnimation = new TranslateAnimation(-x1, 0f, y1, 0f);
		mPenInAnimation.setDuration(duration);
		mPenInAnimation.setInterpolator(inInterpolator);
		mPenInAnimation.setAnimationListener(new MyAnimationListener(
				mCreatePenNoteButton, 1));

		mPenOutAnimation = new TranslateAnimation(0f, -x1, 0f, y1);
		mPenOutAnimation.setDuration(duration);
		mPenOutAnimation.setInterpolator(outInterpolator);
		mPenOutAnimation.setAnimationListener(new MyAnimationListener(
				mCreatePenNoteButton, 0));
		
		// ****************************************************************************************

		mZxingInAnimation = new TranslateAnimation(x1, 0f, y1, 0f);
		mZxingInAnimation.setDuration(duration);
		mZxingInAnimation.setInterpolator(inInterpolator);
		mZxingInAnimation.setAnimationListener(new MyAnimationListener(
				mZxingButton, 1));

		// The CaptureActivity button mirrors pen on the left, so its slides use +x1.
		mZxingOutAnimation = new TranslateAnimation(0f, x1, 0f, y1);
		mZxingOutAnimation.setDuration(duration);
		mZxingOutAnimation.setInterpolator(outInterpolator);
		mZxingOutAnimation.setAnimationListener(new MyAnimationListener(
				mZxingButton, 0));

		// ****************************************************************************************

		mPhotoInAnimation = new TranslateAnimation(-x3, 0f, y3, 0f);
		mPhotoInAnimation.setDuration(duration);
		mPhotoInAnimation.setInterpolator(inInterpolator);
		mPhotoInAnimation.setAnimationListener(new MyAnimationListener(
				mCreatePhotoNoteButton, 1));

		mPhotoOutAnimation = new TranslateAnimation(0f, -x3, 0f, y3);
		mPhotoOutAnimation.setDuration(duration);
		mPhotoOutAnimation.setInterpolator(outInterpolator);
		mPhotoOutAnimation.setAnimationListener(new MyAnimationListener(
				mCreatePhotoNoteButton, 0));

		// ****************************************************************************************

		mNewInAnimation = new TranslateAnimation(x2, 0f, y2, 0f);
		mNewInAnimation.setDuration(duration);
		mNewInAnimation.setInterpolator(inInterpolator);
		mNewInAnimation.setAnimationListener(new MyAnimationListener(
				mCreateNoteButton, 1));

		mNewOutAnimation = new TranslateAnimation(0f, x2, 0f, y2);
		mNewOutAnimation.setDuration(duration);
		mNewOutAnimation.setInterpolator(outInterpolator);
		mNewOutAnimation.setAnimationListener(new MyAnimationListener(
				mCreateNoteButton, 0));

		// ****************************************************************************************

		findViewById(R.id.path_menu).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the menu is open, a touch anywhere on the path_menu layer closes it and is
				// consumed. When the menu is closed, returning false lets the touch pass through.
				if (menuIsShown) {
					cloasePathMenu(true);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Defers the sync choice by one second with a one-shot Handler on the calling thread. For
	 * loginReceiver that is the main thread, so showDialog is allowed. The rule matches
	 * startSyncServerTabRunnable but without the connection and upgrade checks.
	 */
	private void syncByDelay(boolean isShowForLogin) {
		final boolean finalIsShowForLogin = isShowForLogin;
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (finalIsShowForLogin) {
					if (isShowDialogForLoginSync()) {
						showDialog(DIALOG_SYNC_SURE);
					} else {
						Inote.instance.startSyncByAction();
					}
				} else {
					Inote.instance.startSyncByNormalAuto();
				}
			}
		};
		handler.sendMessageDelayed(new Message(), 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String newlightName = "LowLight" + Inote.getUserID();
		if (!newlightName.equals(lightName)) {
			lightName = newlightName;
			boolean isLowLight = prefs.getBoolean(lightName, false);
			if (isLowLight) {
				UIUtil.lowLight(this, prefs);
			}
		}

		// checkNeedShowLockActivity returns 0 for no lock, 1 for a password and 2 for a gesture
		// pattern.
		int pwdStyle = checkNeedShowLockActivity();
		if (pwdStyle != 0 && AutoSyncService.needLock == true) {
			if (pwdStyle == 1) {
				PwdSettingActivity.showForDecrypt(this.getBaseContext());
			} else if (pwdStyle == 2) {
				GestureSettingActivity.showForDecrypt(this.getBaseContext());
			}
		}

		AutoSyncService.needLock = true;
		// Asks for a widget reload on every resume.
		Intent intent = new Intent("com.sdo.note.widget_reload");
		sendBroadcast(intent);

		if (Inote.isConnected()) {
			// post the log at most once a day
			long lastTime = prefs.getLong("log_sync_time_key", 0);
			long timeNow = System.currentTimeMillis();
			// A lastTime of 0 means no post yet. Example: a post 25 hours ago gives 90,000,000 ms,
			// more than 86,400,000, so a new post starts. The int product 24 * 3600 * 1000 does
			// not overflow.
			if (lastTime == 0
					|| (timeNow - lastTime) > 24 * 3600 * 1000) {
				if (!isPostLog) {
					isPostLog = true;
					new LogPostTask().execute();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the pending share link and unregisters the four receivers from onCreate. shutdown
		// lets queued jobs finish but accepts no new ones.
		isRuning = false;
		Inote.shareNoteUrl = null;
		super.onDestroy();
		unregisterReceiver(finsihReceiver);
		unregisterReceiver(loginReceiver);
		unregisterReceiver(updateServiceReceiver);
		unregisterReceiver(outOfSizeReceiver);
		executorService.shutdown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater vMenuInflater = getMenuInflater();
		vMenuInflater.inflate(R.menu.main, menu);

		// 本地用户不显示退出菜单
		if ("-1".equals(Inote.getUserID())) {
			menu.removeItem(R.id.menu_logout);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Expects the logout item at index 2 of the inflated menu. When the item there has that
		// id, its title reads log in for offline users and sign out for everyone else.
		MenuItem menuItem = menu.getItem(2);
		if (menuItem.getItemId() == R.id.menu_logout) {
			if (Inote.getUser_2().isOffLineUser()) {
				menuItem.setTitle(getString(R.string.login_btn));
			}
			else {
				menuItem.setTitle(getString(R.string.sign_out));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch returns true, so any item is consumed, including ids not listed here.
		switch (item.getItemId()) {
		case R.id.menu_refresh:

			Inote.instance.startSyncByAction();

			SharedPreferences sharePre = PreferenceManager
					.getDefaultSharedPreferences(context);
			sharePre.getBoolean("auto_save", false);

			break;
		case R.id.menu_search: {
			// Search is reported as a user action before the system search UI opens.
			UserAction userAction = new UserAction("note.search", "",
					new Date());
			DataReporter.getInstance().reportData(false, userAction);
			startSearch(null, false, null, false);
			break;
		}
		case R.id.menu_upgrade:
			AppUtil.startVersionCheck(this, true, false);
			break;
		case R.id.menu_logout:
			// Offline users are sent to the login screen through the application context, which
			// needs NEW_TASK. Signed-in users get the sign-out confirmation instead.
			if (Inote.getUser_2().isOffLineUser()) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(getApplicationContext(), LoginNewOAActivity.class);
				getApplicationContext().startActivity(intent);
			} else {
				showDialog(DIALOG_LOGIN_OUT);
			}
			break;
		case R.id.menu_about:
			showDialog(DIALOG_ABOUT);
			break;
		case R.id.menu_quit:
			showDialog(DIALOG_EXIT_ALERT);
			break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			// About box: a scrolling view whose text has clickable links, titled with the app name
			// and version.
			ScrollView root = (ScrollView) LayoutInflater.from(this).inflate(
					R.layout.input_aboutus_view, null);
			TextView aboutTextView = (TextView) root
					.findViewById(R.id.about_text);
			aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(
							getString(R.string.app_name) + " V"
									+ AppUtil.getAppVersionName(this))
					.setView(root)
					.setPositiveButton(R.string.alert_ok, null).create();
			break;
		case DIALOG_LOGIN_OUT:
			String loginOutTip = getString(R.string.login_out_tip);
			dialog = new MKAlertDialogBuilder(this)
					.setMessage(loginOutTip)
					.setPositiveButton(R.string.sign_out,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loginOut();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		case DIALOG_EXIT_ALERT:
			// Confirming asks widgets to reload, then runs exitMaiKu.
			String exitMessage = this.getString(R.string.exit_app_alert_title);
			dialog = new MKAlertDialogBuilder(this)
					.setMessage(exitMessage)
					.setPositiveButton(R.string.menu_quit,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											"com.sdo.note.widget_reload");
									sendBroadcast(intent);
									exitMaiKu();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		case DIALOG_SYNC_SURE:
			// Shown when wifi-only sync is on without wifi. Continue starts the action sync
			// anyway; pause just closes the dialog.
			dialog = new MKAlertDialogBuilder(this)
					.setMessage(this.getString(R.string.login_sync_with_2g_tip))
					.setPositiveButton(R.string.sync_continue,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Inote.instance.startSyncByAction();
								}
							}).setNegativeButton(R.string.sync_pause, null)
					.create();
			break;
		case UPDATE_DIALOG: // app update tip
			AlertDialog dialogApp = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert_title)
					.setMessage(
							getString(R.string.update_app_tip, Inote.newVersion,
									StringUtil.isEmpty(Inote.updateTextString) ? ""
											: Inote.updateTextString))
					.setPositiveButton(R.string.app_update_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Yes hands a new SoftWare and this activity to
									// MaikuDownloader.download.
									SoftWare soft = new SoftWare();
									MaikuDownloader
											.download("999", soft, context, true);
								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// No and Back both store the current time under
									// update_apk_time. The key listener returns false, so Back
									// still closes the dialog.
									saveUpdateCheckTime();
								}
							}).create();
			dialogApp.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						saveUpdateCheckTime();
					}
					return false;
				}
			});
			dialog = dialogApp;
			break;
		case DIALOG_UPDATE_APP:
			// Install prompt for an apk already on disk. The path is fetched again at click time
			// and opened as a file URI with the package-installer MIME type. A touch outside the
			// dialog does not dismiss it.
			AlertDialog alertDialogApp = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.alert_title)
					.setMessage(
							getString(R.string.update_app_tip2,
									Inote.newVersion, PreferenceManager
											.getDefaultSharedPreferences(context)
											.getString(
													"update_text_string",
													""))).setPositiveButton(
							R.string.install,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String path = AppUtil
											.getAPKUpdate(context);
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(
											Uri.parse("file://" + path),
											"application/vnd.android.package-archive");
									getApplicationContext().startActivity(
											intent);
								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no, null)
					.create();
			alertDialogApp.setCanceledOnTouchOutside(false);
			dialog = alertDialogApp;
			break;
		}

		return dialog;
	}

	/**
	 * Created with the other field initialisers, so it exists before onCreate registers it.
	 */
	private UpdateServiceReceiver updateServiceReceiver = new UpdateServiceReceiver();

	private class UpdateServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The update action is sticky, so it is removed once seen; otherwise it would be
			// delivered again on the next registration. Its tip follows a second later. Any other
			// action is the download-finished one, which shows the install prompt at once.
			String action = intent.getAction();
			if ("com.sdo.note.app.update".equals(action)) {
				removeStickyBroadcast(intent);
				// message 3: show the update tip
				mHandler.sendEmptyMessageDelayed(3, 1000);
			} else {
				// message 4: downloaded apk is ready to install
				mHandler.sendEmptyMessage(4);
			}
		}
	};

	private void saveUpdateCheckTime() {
		// Records when the user turned down an update; commit writes before returning.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("update_apk_time", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Reads the per-user lock string stored under key_ plus the user id. Fewer than 4 characters,
	 * including the empty default, gives 0. A value starting with pattern_ gives 2, and anything
	 * else gives 1. Examples: pattern_1234 gives 2, 1234 gives 1, 123 gives 0.
	 */
	public static int checkNeedShowLockActivity() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(Inote.instance);
		String key = "key_" + Inote.getUserID();
		String lockedPassWord = mPrefs.getString(key, "");
		if (lockedPassWord != null && lockedPassWord.length() >= 4) {
			if (lockedPassWord.startsWith("pattern_")) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	private void loginOut() {
		// Hands logout to Inote.instance, then closes this screen.
		Inote.instance.loginOut();
		finish();
	}

	private void parseHorizontalTab() {
		// Must run on the main thread, reached through message 2. setup with the local activity
		// manager has to come before tabs whose content is an Intent. The bottom padding is the
		// bar height minus 10 px, so the pages sit above the bar and overlap it by 10 px.
		tabHost.setup(this.getLocalActivityManager());
		createHorizontalTab(tabHost);
		tabHost.setPadding(0, 0, 0, findViewById(R.id.tab_layout)
				.getBackground().getIntrinsicHeight() - 10);
	}

	private void createHorizontalTab(TabHost tabHost) {
		// Indicators are empty because the TabButtons serve as the visible tabs. The final
		// performClick selects the notes page and its highlight through mClickListener.
		tabHost.addTab(tabHost
				.newTabSpec(TAB_NOTES)
				.setIndicator("")
				.setContent(
						new Intent(context, NoteListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec(TAB_CATEGOTRY)
				.setIndicator("")
				.setContent(
						new Intent(context, CategoryTabGroupActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec(TAB_TAG)
				.setIndicator("")
				.setContent(
						new Intent(context, TagListTabGroupActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec(TAB_SETTING)
				.setIndicator("")
				.setContent(
						new Intent(context, SettingListActivity.class)));

		mTabNotes.performClick();
	}

	public static void show(Context context) {
		// Plain launch: isShowForLogin stays false, so the first sync is the normal automatic one.
		Intent intent = new Intent();
		intent.setClass(context, TabManagerActivity.class);
		context.startActivity(intent);
	}

	public static void showForLogin(Context context) {
		// Launch after a login. A share link kept by checkNoteShareRequest goes back in as intent
		// data, so the new screen opens it.
		Intent intent = new Intent();
		intent.setClass(context, TabManagerActivity.class);
		intent.putExtra("isLogin", true);
		if (Inote.shareNoteUrl != null) {
			intent.setData(Uri.parse(Inote.shareNoteUrl));
		}
		context.startActivity(intent);
	}

	private boolean isShowDialogForLoginSync() {
		// True only when the user's wifi-only setting (default true) is on and wifi is neither
		// connected nor connecting.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String key = "wifi_sync_only_prefix" + Inote.getUserID();
		boolean isUseOnlyWifi = prefs.getBoolean(key, true);
		if (isUseOnlyWifi) {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			Boolean isWifi = manager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			if (isWifi) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// 启动其他界面时不需要再显示锁屏
		AutoSyncService.needLock = false;
		// Clears needLock, so returning from the opened screen skips the unlock screen; onResume
		// sets it true again.
		super.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open path menu first. A signed-in user then needs two presses: the first
		// shows a toast, the second calls exitMaiKu. An offline user finishes at once. Other keys
		// go to the superclass; a handled Back returns true.
		boolean result = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (menuIsShown) {
				cloasePathMenu(true);
			} else {
				if (!Inote.getUser_2().isOffLineUser()) {
					if (!isFirstExit) {
						isFirstExit = true;
						Toast.makeText(this,
								R.string.click_the_back_key_to_exit,
								Toast.LENGTH_SHORT).show();
					} else {
						exitMaiKu();
					}
				} else {
					isFirstExit = false;
					finish();
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void exitMaiKu() {
		// Re-arms the lock for the next start, stops sync, sends a local finishself broadcast,
		// reports app.exit, then closes this screen.
		AutoSyncService.needLock = true;
		isFirstExit = false;
		Inote.instance.stopSync();
		Intent finishIntent = new Intent("com.note.finishself");
		LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(
				finishIntent);
		UserAction userAction = new UserAction("app.exit", "",
				new Date());
		DataReporter.getInstance().reportData(true, userAction);
		finish();
	}

	public void isFirstExit(boolean isExit) {
		// Sets the shared double-Back state from outside this class.
		isFirstExit = isExit;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the path button positions and slides for the new screen width.
		setupPathMenu(newConfig);
	}

	@Override
	public void gotResult(int code, String alias, Set<String> tags) {

	}

	@Override
	public void run() {
		// Push-registration job on the executor. The id comes from JPush, or from the stored UUID
		// when that is empty. Only while connected: the first successful reportPush sets the JPush
		// preference and tags the device with its id, and once the preference is set, later runs
		// only set the tag.
		String udid = JPushInterface.getUdid(getApplicationContext());
		if (StringUtil.isEmpty(udid)) {
			udid = Setting.getUUID(getBaseContext());
		}
		boolean jpush = prefs.getBoolean("JPush", false);
		boolean connected = Inote.isConnected();
		try {
			if (connected) {
				if (!jpush) {
					boolean flag = MaiKuHttpApiV2.reportPush(udid);
					if (flag) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("JPush", true);
						editor.commit();
						Set<String> tagSet = new LinkedHashSet<String>();
						tagSet.add(udid);
						JPushInterface.setAliasAndTags(
								getApplicationContext(), null, tagSet,
								TabManagerActivity.this);
					}
				} else {
					Set<String> tagSet = new LinkedHashSet<String>();
					tagSet.add(udid);
					JPushInterface.setAliasAndTags(getApplicationContext(),
							null, tagSet, this);
				}
			}
		} catch (Throwable t) {
			// Any throwable is printed and not rethrown, so this job ends quietly.
			t.printStackTrace();
		}
	}

	/**
	 * Posts the log with the stored UUID as the ticket; an exception leaves the result null. Only
	 * the exact text ok in double quotes counts as success, which deletes the local log. Any other
	 * result, null included, lets LogAnalysisHelper check the file's size instead.
	 */
	private class LogPostTask extends UserTask<String, Void, String> {

		@Override
		public String doInBackground(String... params) {
			String result = null;
			try {
				final String ticket = Setting.getUUID(TabManagerActivity.this.context);
				String url = "http://exp.notes.example/v1/report?ticket="
						+ ticket;
				result = MaiKuHttpApiV2.postLogInfo(url);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			if ("\"ok\"".equals(result)) {
				LogAnalysisHelper.deleteLogFile();
			} else {
				// 上传失败时检查log文件是否过大
				LogAnalysisHelper.validateLargeLogFile();
			}
			// The time is stored on success and failure alike, so a failed upload waits another
			// day before onResume tries again.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(Inote.instance);
			prefs.edit().putLong("log_sync_time_key",
					System.currentTimeMillis()).commit();
			isPostLog = false;
		}

	}
}
