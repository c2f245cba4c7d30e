/*
 * Shows a user's notes as a sticky-header list and handles the actions on them: open, edit,
 * delete, recover, clear the recycle bin, encrypt, decrypt and share. The extras "type", "tag" and
 * "id" select one of seven SQL queries, and a support Loader runs it through MKCursorLoader into
 * NoteListStickyHeaderAdapter. Every change (a delete, a decrypt, a broadcast from sync, a
 * sort-mode change) reloads the list by restarting the loader under mCurrentQueryCode. Deletes and
 * crypto work run in AsyncTask or UserTask subclasses that show and remove numbered dialogs
 * through the managed showDialog/removeDialog API. Several fields carry state between a menu
 * click, its dialog and the task that finishes the work: currentNote, selectedPosition,
 * isDeleteAlert and encryNoteReadTask.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.activity.view.MKDialog;
import com.quararex.inote.activity.view.MarqueeTextView;
import com.quararex.inote.adapter.NoteListStickyHeaderAdapter;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.HttpUtil;
import com.quararex.inote.util.ImageCache;
import com.quararex.inote.util.ImageFetcher;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.MKCursorLoader;
import com.quararex.inote.util.NoteCrypt;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

/**
 * Runs inside a parent activity: dialogs, note viewing and search go through getParent(), so those
 * paths need a non-null parent. The class gets list data as a LoaderCallbacks<Cursor> and
 * registers for WeChat SDK callbacks as an IWXAPIEventHandler.
 */
public class NoteListActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, IWXAPIEventHandler {
	private final Activity context = NoteListActivity.this;
	/**
	 * Dialog ids for showDialog/removeDialog. DOWNLOAD_YOUNI_AT_ANDROIDMARKET uses the same id
	 * space, so all of these values must stay distinct.
	 */
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_PWD = 2;
	private static final int DIALOG_LOADING = 3;
	private static final int DIALOG_PWD_EDIT = 6;
	private static final int DIALOG_DELETE_LOADING = 7;

	private static final int DIALOG_ENCRYPT = 8;
	private static final int DIALOG_DECRYPT = 9;
	private static final int DIALOG_DELETE_ALL = 10;
	private static final int DIALOG_SHARE_WX_CHOOSE = 11;

	private static final int DOWNLOAD_YOUNI_AT_ANDROIDMARKET = 4;

	/**
	 * Static, so it is shared by every instance. 0 sorts and sections by updateTime and any other
	 * value by createTime. It is loaded from preferences in initLoader and changed by the
	 * "sort_mode_changed" broadcast.
	 */
	private static int mSortMode = 0;
	private static final String TAG = "NoteListActivity";
	/**
	 * Compared with "-1" to decide whether to show the experience-account banner and to treat an
	 * empty result as final in onLoadFinished.
	 */
	private String currenUserID;
	private Category category;
	private Cursor noteCursor;
	/**
	 * Category row id from the "id" extra. 0 means the all-notes list unless type or tag is set
	 * first. It is also bound as the cate_id argument of SQL_BY_CATEGORY.
	 */
	private long _id;
	private boolean isAllNoteShow;
	/**
	 * Set only when a permanent delete of an encrypted note is waiting for its password.
	 * DeleteEncryptNoteTask reads it to decide whether a verified password should be followed by a
	 * delete.
	 */
	private boolean isDeleteAlert;
	private String type;
	private BroadcastReceiver syncReceiver;
	private String tag;
	/**
	 * Lightweight note built from the row that was long-pressed or clicked. Dialogs, tasks and
	 * share actions read it later, long after the click, so it must be set before any of them run.
	 */
	private Note currentNote;
	/**
	 * Latest scroll state. While it is not idle, a "servie_note_10_count" sync broadcast only sets
	 * refresh instead of reloading.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * List position of the row the context menu was opened for. The delete dialog rereads the row
	 * from this position when its button is pressed.
	 */
	private Integer selectedPosition;
	/**
	 * Last password-check task started from a password dialog. It is kept so that cancelling
	 * DIALOG_LOADING can cancel it.
	 */
	private DeleteEncryptNoteTask encryNoteReadTask;
	private BroadcastReceiver finsihReceiver;
	private View viewEmpty;
	private View viewLoading;
	/**
	 * Deferred-reload flag. It is set while the list is scrolling, and the next onScroll call
	 * consumes it and restarts the loader.
	 */
	private boolean refresh = false;
	private MarqueeTextView mExpriTextView = null;

	/**
	 * Every query returns the same columns, so one adapter layout serves them all. The column
	 * named section drives the ordering and the sticky headers. attach_count counts the note's
	 * attachs rows that have filetype 0 and are not deleted. The %s placeholder is filled in by
	 * onCreateLoader with updateTime or createTime.
	 */
	private final String SQL_ALL_NOTE = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, %s as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? order by section desc";
	/**
	 * Tag filter: both the stored list and the bound tag are wrapped in commas, so tags
	 * "work,home" and tag "home" give ",work,home," LIKE "%,home,%", which matches, while tag
	 * "hom" does not. The % signs in the pattern would break String.format, so the two sort
	 * variants are written out in full instead of using %s.
	 */
	private final String SQL_BY_TAG_CREATTIME = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, createTime as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and ','||tags||',' like ('%,' || ? || ',%') order by section desc";
	private final String SQL_BY_TAG_UPDATETIME = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, updateTime as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and ','||tags||',' like ('%,' || ? || ',%') order by section desc";
	private final String SQL_BY_CATEGORY = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, %s as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and cate_id = ? order by section desc";
	/**
	 * Recycle bin: rows flagged isDelete = 1 that also have a non-null rid.
	 */
	private final String SQL_DELETED_NOTE = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, %s as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 1 and uid = ? and rid not null order by section desc";

	/**
	 * Recently viewed notes always sort by lastviewtime and ignore mSortMode. Only rows with a
	 * lastviewtime are listed.
	 */
	private final String SQL_LASTVIEW_NOTE = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, lastviewtime as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and lastviewtime not null order by section desc";

	/**
	 * Unsynced notes: rows with no rid, or rows with both isUpdate and isFinish equal to 1.
	 */
	private final String SQL_UNSYNC_NOTE = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, %s as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and (rid is null or (isUpdate = 1 and isFinish = 1)) order by section desc";
	private final String SQL_STAR_NOTE = "select _id, title, summary, cate_id, encrypted, passwordHint, mkimportance, %s as section, "
			+ "(select count(_id) from attachs where note_id = notes.[_id] and filetype = 0 and isDelete = 0) as attach_count, picurl1 from notes where isDelete = 0 and uid = ? and mkimportance = 1 order by section desc";
	/**
	 * Query codes. Each one is also the loader id given to the LoaderManager, and onCreateLoader
	 * switches on it to pick the SQL.
	 */
	private final int ALL_NOTES = 0;
	private final int CATEGORY_NOTES = 1;
	private final int TAG_NOTES = 2;
	private final int STAR_NOTES = 3;
	private final int DELETED_NOTES = 4;
	private final int UNSYNC_NOTES = 5;
	private final int LASTVIEW_NOTES = 6;
	/**
	 * Chosen once in initLoader. Every restartLoader and destroyLoader call in this class passes
	 * it.
	 */
	private int mCurrentQueryCode = ALL_NOTES;
	private NoteListStickyHeaderAdapter mAdapter = null;
	private StickyListHeadersListView mListView = null;
	private ImageFetcher mImageFetcher;
	private IWXAPI mWXAPI;
	private ImageView mFastScrollPanle = null;
	/**
	 * Fade-in (0 to 0.65 alpha, 200 ms) and fade-out (0.65 to 0, 600 ms, held afterwards by
	 * setFillAfter) for the fast-scroll panel. The durations are set in onCreate.
	 */
	private AlphaAnimation mFadeOutAnimation = new AlphaAnimation(0.65f, 0.0f);
	private AlphaAnimation mFadeInAnimation = new AlphaAnimation(0.0f, 0.65f);
	/**
	 * List position saved before a reload or before leaving the screen. setPosition jumps back to
	 * it when it is greater than 0, then clears it.
	 */
	private int syncIndex = 0;
	private int mImageThumbWidthSize;
	private int mImageThumbHeightSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notelist);

		// Receivers are registered first, so sync and login broadcasts are caught from the moment
		// the screen is created.
		initReceiver();
		isDeleteAlert = false;
		// A "-1" user id turns on the experience-account banner in showExperienceAccount.
		currenUserID = Inote.getUser_2().getUserId();
		mListView = (StickyListHeadersListView) this.findViewById(R.id.note_list);
		viewLoading = findViewById(R.id.load);
		viewEmpty = findViewById(R.id.emptylayout);
		// Until the first load comes back empty, the loading view acts as the empty view.
		// onLoadFinished swaps in emptylayout.
		mListView.setEmptyView(viewLoading);
		mListView.setOnItemClickListener(onCursorItemClickListener);
		registerForContextMenu(mListView);
		mListView.setOnScrollListener(noteListScrollListener);
		mListView.setFastScrollEnabled(false);

		// initCache must run before the adapter is built, because the adapter takes mImageFetcher.
		initCache();
		mAdapter = new NoteListStickyHeaderAdapter(mImageFetcher, getApplicationContext(), null, false);
		mListView.setAdapter(mAdapter);

		Button backBtn = (Button) findViewById(R.id.nav_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(onClickListener);
		findViewById(R.id.nav_sync_btn).setOnClickListener(onClickListener);

		mExpriTextView = (MarqueeTextView) findViewById(R.id.experienceAccountText);
		mExpriTextView.setOnClickListener(onClickListener);
		findViewById(R.id.createNoteLayout).setOnClickListener(onClickListener);
		findViewById(R.id.createNoteImage).setOnClickListener(onClickListener);

		mFastScrollPanle = (ImageView) findViewById(R.id.fast_scroll_panle);
		mFastScrollPanle.setOnTouchListener(mTouchListener);
		mFadeOutAnimation.setDuration(600);
		mFadeOutAnimation.setFillAfter(true);
		mFadeInAnimation.setDuration(200);

		TextView navTitleView = (TextView) findViewById(R.id.nav_title_label);
		Intent intent = getIntent();

		// The order of these checks (star, recyle, lastview, unsync, tag, then the id) must match
		// initLoader, otherwise the title and the query would disagree. For the special types,
		// category stays null.
		_id = intent.getLongExtra("id", 0);
		type = intent.getStringExtra("type");
		tag = intent.getStringExtra("tag");
		// 显示星标笔记
		if ("star".equals(type)) {
			navTitleView.setText(getString(R.string.star_notes));
		} else if ("recyle".equals(type)) {
			navTitleView.setText(getString(R.string.recyle_notes));
		} else if ("lastview".equals(type)) {
			navTitleView.setText(getString(R.string.recent_notes));
		} else if ("unsync".equals(type)) {
			navTitleView.setText(getString(R.string.un_sync_notes));
		} else if (tag != null) {
			navTitleView.setText(tag);
		} else {
			// In the all-notes list there is no back button, and sync and search are shown. A
			// non-zero id must name an existing category, because its name is used as the title.
			if (_id == 0) {
				isAllNoteShow = true;
				category = MaiKuStorageV2.getDefaultCategory();
				backBtn.setVisibility(View.INVISIBLE);
				navTitleView.setText(getString(R.string.all_notes));
			} else {
				category = MaiKuStorageV2.getCategoryBy_ID(_id);
				navTitleView.setText(category.getName());
			}
		}

		if (!isAllNoteShow) {
			findViewById(R.id.nav_sync_btn).setVisibility(View.GONE);
		}

		// Left button
		if (isAllNoteShow) {
			ImageButton searchBtn = (ImageButton) findViewById(R.id.action_left_btn);
			searchBtn.setVisibility(View.VISIBLE);
			searchBtn.setOnClickListener(onClickListener);
		}
		// Starts loading only after type, tag, _id and the title have been set, because
		// onCreateLoader reads them.
		initLoader();

		// Creates the WeChat API handle and registers the app id with it; shareWX sends its
		// requests through this handle.
		mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		mWXAPI.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * Reads the thumbnail size from resources and builds an ImageFetcher with a cache named
	 * "images". The memory cache takes a percentage of the available memory, and the cache is tied
	 * to the support FragmentManager.
	 */
	private void initCache() {
		mImageThumbWidthSize = getResources().getDimensionPixelSize(R.dimen.thumb_width_size);
		mImageThumbHeightSize = getResources().getDimensionPixelSize(R.dimen.thumb_height_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getApplicationContext(), "images");
		cacheParams.setMemCacheSizePercent(getBaseContext());

		mImageFetcher = new ImageFetcher(getApplicationContext(), mImageThumbWidthSize, mImageThumbHeightSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	private void initLoader() {
		// Maps the intent extras to a query code with the same precedence as the title chain in
		// onCreate.
		if ("star".equals(type)) {
			mCurrentQueryCode = STAR_NOTES;
		} else if ("recyle".equals(type)) {
			mCurrentQueryCode = DELETED_NOTES;
		} else if ("lastview".equals(type)) {
			mCurrentQueryCode = LASTVIEW_NOTES;
		} else if ("unsync".equals(type)) {
			mCurrentQueryCode = UNSYNC_NOTES;
		} else if (tag != null) {
			mCurrentQueryCode = TAG_NOTES;
		} else {
			if (_id == 0) {
				mCurrentQueryCode = ALL_NOTES;
			} else {
				mCurrentQueryCode = CATEGORY_NOTES;
			}
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The sort preference is stored per user under "note_sort" plus the user id and defaults
		// to 0 (updateTime).
		mSortMode = sp.getInt("note_sort" + Inote.getUserID(), 0);
		// initLoader reuses an existing loader with this id, so the sort mode read here only
		// applies when a new loader is created. Later sort changes come through restartLoader.
		getSupportLoaderManager().initLoader(mCurrentQueryCode, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the image fetcher run again after onPause told it to stop early.
		mImageFetcher.setExitTasksEarly(false);
		Inote.selectCategoryID = 0;
		showExperienceAccount();
		// Fades the fast-scroll panel out, so it stays hidden until the next touch.
		mFastScrollPanle.startAnimation(mFadeOutAnimation);
		setPosition();
	}

	/**
	 * 如果是体验账号，显示信息
	 */
	private void showExperienceAccount() {
		if ("-1".equals(currenUserID)) {
			mExpriTextView.setVisibility(View.VISIBLE);
		} else {
			mExpriTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 定位选项
	 */
	private void setPosition() {
		// Restores the position saved before the screen was left or reloaded, then clears it so
		// the jump happens only once.
		if (syncIndex > 0) {
			mListView.setSelection(syncIndex);
			syncIndex = 0;
		}
	}

	@Override
	public boolean onSearchRequested() {
		// When hosted in an ActivityGroup, search is started by the group, so the search UI
		// belongs to the host window.
		if (getParent() instanceof ActivityGroup) {
			return getParent().onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters both receivers and closes any cursor held in noteCursor. The list's own
		// cursor belongs to the loader, which is destroyed after super.onDestroy().
		try {
			unregisterReceiver(syncReceiver);
			unregisterReceiver(finsihReceiver);

			if (noteCursor != null && !noteCursor.isClosed()) {
				noteCursor.close();
			}
		} catch (Exception e) {

		}
		super.onDestroy();
		mImageFetcher.closeCache();
		getSupportLoaderManager().destroyLoader(mCurrentQueryCode);
	}

	/**
	 * init sync Receiver
	 */
	private void initReceiver() {

		// Reloads the list when the sync service reports progress, when sync ends, or when a list
		// refresh, sort change or thumbnail change is announced.
		syncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.sdo.note.sync".equals(action)) {
					String key = intent.getStringExtra("key");
					// Progress broadcasts can arrive in bursts during sync. While the user is
					// scrolling the reload waits until the next onScroll, so rows do not change
					// under the finger.
					if ("servie_note_10_count".equals(key)) {
						if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							refresh = true;
						} else {
							// Saves the selected position before the reload, so setPosition can
							// come back to it.
							syncIndex = mListView.getWrappedList().getSelectedItemPosition();
							getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
						}

					} else if ("servie_end".equals(key)) {
						syncIndex = mListView.getWrappedList().getSelectedItemPosition();
						getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
					} else if ("list_refresh".equals(key)) {
						syncIndex = mListView.getWrappedList().getSelectedItemPosition();
						getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
					}
				} else if ("sort_mode_changed".equals(action)) {
					// The sort column is chosen when onCreateLoader builds the SQL, so the loader
					// must be restarted for the new mode to take effect.
					mSortMode = intent.getIntExtra("mode", 0);
					getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);

				} else if ("thumb_mode_changed".equals(action)) {
					// "mode" here is the thumbnail choice, not the sort order
					getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
				}
			}
		};

		// Listens for the sync action and the two mode-change actions.
		try {
			IntentFilter filter = new IntentFilter("com.sdo.note.sync");
			filter.addAction("sort_mode_changed");
			filter.addAction("thumb_mode_changed");
			registerReceiver(syncReceiver, filter);
		} catch (Exception e) {

		}

		// Handles login and logout. A logout closes the screen. A login closes a filtered list but
		// keeps the all-notes list and resets its category to the default.
		finsihReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The user id is refreshed before anything else, so the banner matches the account
				// that is now logged in.
				currenUserID = Inote.getUserID();
				showExperienceAccount();
				if ("com.sdo.note.loginout".equals(intent.getAction())) {
					finish();
				} else {
					if (!isAllNoteShow) {
						finish();
					} else {
						category = MaiKuStorageV2.getDefaultCategory();
					}
				}
			}

		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sdo.note.login");
		intentFilter.addAction("com.sdo.note.loginout");
		try {
			registerReceiver(finsihReceiver, intentFilter);
		} catch (Exception e) {

		}

	}

	/**
	 * Builds a transaction tag from the current time in milliseconds, prefixed with type when it
	 * is not null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Builds a partial Note from a list row: title, _id, encrypted, passwordHint, cate_id and
	 * mkimportance only. Callers that need content or rid reload the note with getNoteBy_ID. It
	 * returns null for a negative position, a null row or a missing column.
	 */
	private Note getNoteFromCursor(AdapterView<?> parent, int position) {
		Note note = null;

		if (position >= 0) {
			try {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor == null) {
					return null;
				}
				note = new Note();
				note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				note.set_ID(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				note.setEncrypted(cursor.getInt(cursor.getColumnIndexOrThrow("encrypted")));
				note.setPasswordHint(cursor.getString(cursor.getColumnIndexOrThrow("passwordHint")));
				note.setCate_id(cursor.getLong(cursor.getColumnIndexOrThrow("cate_id")));
				note.setMkimportance(cursor.getString(cursor.getColumnIndexOrThrow("mkimportance")));

			} catch (Exception e) {
				e.printStackTrace();
				note = null;

			}
		}
		return note;

	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedPosition = info.position;

		// The note from the pressed row is kept in currentNote so that the menu action and any
		// dialog it opens act on the same note.
		currentNote = getNoteFromCursor(mListView.getWrappedList(), selectedPosition);
		// The recycle bin offers only delete, recover and clear-all. Other lists show encrypt or
		// decrypt depending on the row's encrypted flag.
		if ("recyle".equals(type)) {
			conMenu.add(1, NoteMenu.DELETE.ordinal(), NoteMenu.DELETE.ordinal(), getString(R.string.delete));
			conMenu.add(1, NoteMenu.RECOVER.ordinal(), NoteMenu.RECOVER.ordinal(), getString(R.string.recover));
			conMenu.add(1, NoteMenu.CLEAR_RECYCLE.ordinal(), NoteMenu.CLEAR_RECYCLE.ordinal(),
					getString(R.string.delete_all));
		} else {
			conMenu.add(1, NoteMenu.EDIT.ordinal(), NoteMenu.EDIT.ordinal(), getString(R.string.edit_note));
			conMenu.add(1, NoteMenu.DELETE.ordinal(), NoteMenu.DELETE.ordinal(), getString(R.string.delete));
			if (currentNote.getEncrypted() == 1) {
				conMenu.add(1, NoteMenu.DECRYPT.ordinal(), NoteMenu.DECRYPT.ordinal(),
						getString(R.string.cancel_encrypt));
			} else {
				conMenu.add(1, NoteMenu.ENCRYPT.ordinal(), NoteMenu.ENCRYPT.ordinal(), getString(R.string.encrypt));
			}

			conMenu.add(1, NoteMenu.MAIL.ordinal(), NoteMenu.MAIL.ordinal(), getString(R.string.share));

			conMenu.add(1, NoteMenu.ADDSHORTCUT.ordinal(), NoteMenu.ADDSHORTCUT.ordinal(),
					getString(R.string.send_desk));
			conMenu.add(1, NoteMenu.SHARE_YOUNI.ordinal(), NoteMenu.SHARE_YOUNI.ordinal(),
					getString(R.string.share_note_by_youni));
			conMenu.add(1, NoteMenu.SHARE_WX.ordinal(), NoteMenu.SHARE_WX.ordinal(), getString(R.string.share_wx));

		}

	}

	/**
	 * Context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Each menu item id is a NoteMenu ordinal, so this chain must compare against the same
		// constants that onCreateContextMenu adds.
		if (item.getItemId() == NoteMenu.EDIT.ordinal()) {
			editNoteHandler(currentNote);
		} else if (item.getItemId() == NoteMenu.ENCRYPT.ordinal()) {
			// Accounts for which isOffLineUser is true get a toast instead of the encrypt or
			// decrypt dialog.
			if (Inote.getUser_2().isOffLineUser()) {
				Toast.makeText(this, getString(R.string.pwd_setting_acount_limit_label), Toast.LENGTH_SHORT).show();
			} else {
				showDialog(DIALOG_ENCRYPT, null);
			}
		} else if (item.getItemId() == NoteMenu.DECRYPT.ordinal()) {
			if (Inote.getUser_2().isOffLineUser()) {
				Toast.makeText(this, getString(R.string.pwd_setting_acount_limit_label), Toast.LENGTH_SHORT).show();
			} else {
				showDialog(DIALOG_DECRYPT, null);
			}
		} else if (item.getItemId() == NoteMenu.SHARE_YOUNI.ordinal()) {
			// The menu row has no content, so the full note is loaded before it is shared. Sharing
			// is refused for encrypted notes, and when no app handles the send intent a download
			// prompt is shown instead.
			currentNote = MaiKuStorageV2.getNoteBy_ID(currentNote.get_ID());
			boolean scanAvailable = IntentUtils.isIntentAvailable(this, "com.quararex.youni.newchat.send");
			if (scanAvailable) {
				if (currentNote.getEncrypted() == 1) {
					Toast.makeText(getBaseContext(), R.string.encrypted_note_sharing, Toast.LENGTH_SHORT).show();
				} else {
					IntentUtils.shareNoteToYouNi(currentNote.getContent(), context);
				}
			} else {
				showDialog(DOWNLOAD_YOUNI_AT_ANDROIDMARKET);
			}
		} else if (item.getItemId() == NoteMenu.MAIL.ordinal()) {
			// Encrypted notes are refused before any load. Otherwise the stored note is loaded for
			// its title and content.
			if (currentNote.getEncrypted() == 1) {
				Toast.makeText(getBaseContext(), R.string.encrypted_note_sharing, Toast.LENGTH_SHORT).show();
			} else {
				Note shareNote = MaiKuStorageV2.getNoteBy_ID(currentNote.get_ID());
				IntentUtils.shareNote(shareNote.getTitle(), shareNote.getContent(), this);
			}

		} else if (item.getItemId() == NoteMenu.RECOVER.ordinal()) {
			// Restoring a note also triggers a sync, a widget reload broadcast and a list reload,
			// so the note leaves the recycle bin view at once.
			MaiKuStorageV2.recoverNoteByStatus(currentNote, false);
			Inote.instance.startSyncByNormalAuto();
			Intent intent = new Intent("com.sdo.note.widget_reload");
			sendBroadcast(intent);
			getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
		} else if (item.getItemId() == NoteMenu.DELETE.ordinal()) {
			showDialog(DIALOG_DELETE);
		} else if (item.getItemId() == NoteMenu.SHARE_WX.ordinal()) {
			currentNote = MaiKuStorageV2.getNoteBy_ID(currentNote.get_ID());
			if (Inote.isConnected()) {
				// The permission check needs the note's rid, which is why the full note is loaded
				// first. An empty reply allows the share and opens the chooser. The literal reply
				// "null" becomes a generic no-permission message, and any other reply is shown as
				// the message.
				String checkResult = HttpUtil.checkNoteSharedPermission(currentNote.getRid(), this);
				if (TextUtils.isEmpty(checkResult)) {
					showDialog(DIALOG_SHARE_WX_CHOOSE);
				} else {
					if ("null".equals(checkResult)) {
						checkResult = getString(R.string.no_permission_share);
					}
					Toast.makeText(this, checkResult, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.check_network_tip, Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == NoteMenu.IMPORTANCE.ordinal()) {
			// Flips the star: "1" becomes false and anything else becomes true. The list then
			// reloads and a sync starts.
			boolean isImportance = "1".equals(currentNote.getMkimportance()) ? true : false;
			MaiKuStorageV2.updateNoteStar(currentNote, !isImportance);
			getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
			Inote.instance.startSyncByNormalAuto();
		} else if (item.getItemId() == NoteMenu.ADDSHORTCUT.ordinal()) {
			currentNote = MaiKuStorageV2.getNoteBy_ID(currentNote.get_ID());
			IntentUtils.sendNoteToDesk(context, currentNote);
		} else {
			// Any id not matched above, in practice CLEAR_RECYCLE, asks before emptying the whole
			// recycle bin.
			showDialog(DIALOG_DELETE_ALL);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * edit note
	 */
	private void editNoteHandler(Note note) {
		// Encrypted notes go through the decrypt dialog with "edit" set. NoteCryptTask then opens
		// the editor with the decrypted content instead of saving the decrypted note.
		if (note.getEncrypted() == 1) {
			Bundle values = new Bundle();
			values.putBoolean("edit", true);
			showDialog(DIALOG_DECRYPT, values);
		} else {
			Intent editIntent = new Intent(this, NoteEditActivity.class);
			editIntent.putExtra("id", note.get_ID());
			editIntent.putExtra("title", note.getTitle());
			startActivityForResult(editIntent, 7);
			UserAction action = new UserAction("note.update", "", new Date());
			DataReporter.getInstance().reportData(false, action);
		}
	}

	/**
	 * open Note
	 */
	private void openNoteHandler(Note note) {
		// Passes the list context (type, tag and category id, 0 when category is null) so the
		// viewer can work in the same list. The activity is started through the parent activity.
		Intent viewIntent = new Intent(this, NoteViewActivity.class);
		viewIntent.putExtra("id", note.get_ID());
		viewIntent.putExtra("title", note.getTitle());
		viewIntent.putExtra("type", type);
		viewIntent.putExtra("tag", tag);
		viewIntent.putExtra("cate_id", (category == null) ? 0L : category.get_ID());
		getParent().startActivity(viewIntent);
		UserAction action = new UserAction("note.view", "", new Date());
		DataReporter.getInstance().reportData(false, action);
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle values) {
		Dialog dialog = null;
		// showDialog(id, Bundle) calls this first, and other ids fall through to
		// onCreateDialog(int). Created dialogs are reused until removeDialog, which is why the
		// encrypt and decrypt dialogs are removed after each use so the next one is built with the
		// current note and Bundle.
		switch (id) {

		case DIALOG_ENCRYPT:
			// Returning null while a sync is running means no dialog is shown; the user only gets
			// the toast.
			if (MaiKuSyncService.isSyncing) {
				Toast.makeText(getBaseContext(), R.string.encrypt_note_when_syn, Toast.LENGTH_SHORT).show();
				return null;
			}

			LayoutInflater inflater = LayoutInflater.from(getParent());
			View dialogView = inflater.inflate(R.layout.encrypt_dialog_layout, null);
			final EditText mEncryptPasswordEditText = (EditText) dialogView.findViewById(R.id.editText1);
			CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.show_password_box);
			// Switches the field between visible and masked password input while the box is
			// checked.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
					if (isCheck) {
						mEncryptPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						mEncryptPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}

				}
			});
			mEncryptPasswordEditText.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// matches() needs the whole text to be in the CJK ideograph range, so only
					// input made entirely of such characters is cleared.
					if (s.toString().matches("[\u4E00-\u9FA5]+")) {
						s.clear();
						Toast.makeText(getParent(), R.string.pwd_contain_chinese_tip, Toast.LENGTH_SHORT).show();
					}
				}
			});
			final EditText mEncryptPwdHintEditText = (EditText) dialogView.findViewById(R.id.password_hint_edit);
			final View mEncryptLoadView = dialogView.findViewById(R.id.loading_view);
			final View mEncryptEditView = dialogView.findViewById(R.id.edit_view);
			Button encryptButton = (Button) dialogView.findViewById(R.id.encrypt_button);
			Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);

			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					UIUtil.hideKeyboardWithEditText(mEncryptPwdHintEditText, getParent());
					UIUtil.hideKeyboardWithEditText(mEncryptPasswordEditText, getParent());
					if (R.id.encrypt_button == v.getId()) {
						String pwd = mEncryptPasswordEditText.getText().toString();
						String pwdHint = mEncryptPwdHintEditText.getText().toString();
						// Passwords shorter than 2 characters are rejected. Encryption runs as
						// NoteCryptTask mode 0 on currentNote, and the form is replaced by the
						// loading view.
						if (pwd == null || pwd.length() < 2) {
							Toast.makeText(getParent(), R.string.pwd_setting_short_hint, Toast.LENGTH_SHORT).show();
							return;
						}
						new NoteCryptTask(pwd, pwdHint, 0, null, currentNote).execute();
						mEncryptLoadView.setVisibility(View.VISIBLE);
						mEncryptEditView.setVisibility(View.GONE);
					} else if (R.id.cancel_button == v.getId()) {
						removeDialog(DIALOG_ENCRYPT);
					}
				}
			};
			encryptButton.setOnClickListener(listener);
			cancelButton.setOnClickListener(listener);
			// The dialog cannot be cancelled, so it closes through the cancel button or through
			// removeDialog in NoteCryptTask.onPostExecute.
			dialog = new MKDialog(getParent(), dialogView);
			dialog.setCancelable(false);
			break;

		case DIALOG_DECRYPT:
			// Same sync guard as encryption. The dialog shows the note's password hint only when
			// the hint is not empty.
			if (MaiKuSyncService.isSyncing) {
				Toast.makeText(getBaseContext(), R.string.encrypt_note_when_syn, Toast.LENGTH_SHORT).show();
				return null;
			}
			LayoutInflater inflate = LayoutInflater.from(getParent());
			View decrpyPwdView = inflate.inflate(R.layout.decrypt_dialog_layout, null);
			final EditText mDecryptPasswordEditText = (EditText) decrpyPwdView.findViewById(R.id.editText1);
			mDecryptPasswordEditText.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					if (s.toString().matches("[\u4E00-\u9FA5]+")) {
						s.clear();
						Toast.makeText(getParent(), R.string.pwd_contain_chinese_tip, Toast.LENGTH_SHORT).show();
					}
				}
			});
			final TextView mDecryptPasswordTextView = (TextView) decrpyPwdView.findViewById(R.id.pwd_hint_text);
			final View mDecryptLoadView = decrpyPwdView.findViewById(R.id.loading_view);
			final View mDecryptEditView = decrpyPwdView.findViewById(R.id.edit_view);
			if (currentNote.getPasswordHint() != null && currentNote.getPasswordHint().length() > 0) {
				mDecryptPasswordTextView.setVisibility(View.VISIBLE);
				mDecryptPasswordTextView.setText(getString(R.string.pwd_hint, currentNote.getPasswordHint()));
			} else {
				mDecryptPasswordTextView.setVisibility(View.GONE);
			}
			// The decrypt layout reuses the encrypt_button and cancel_button ids, so the listener
			// tells the buttons apart by id and the first button is relabelled.
			Button decryptButton = (Button) decrpyPwdView.findViewById(R.id.encrypt_button);
			decryptButton.setText(R.string.decrypt);
			Button cancelDecryptButton = (Button) decrpyPwdView.findViewById(R.id.cancel_button);

			View.OnClickListener decryptListener = new View.OnClickListener() {

				public void onClick(View v) {
					UIUtil.hideKeyboardWithEditText(mDecryptPasswordEditText, NoteListActivity.this);
					if (R.id.encrypt_button == v.getId()) {
						String pwd = mDecryptPasswordEditText.getText().toString();
						if (pwd == null || pwd.length() < 2) {
							Toast.makeText(getParent(), "密码输入有误，请检查", Toast.LENGTH_SHORT).show();
							return;
						}
						// A non-null Bundle (from editNoteHandler) makes the task open the
						// decrypted note. With null the task removes the encryption and saves the
						// note.
						if (values != null) {
							new NoteCryptTask(pwd, "", 1, values, currentNote).execute();
						} else {
							new NoteCryptTask(pwd, "", 1, null, currentNote).execute();
						}
						mDecryptLoadView.setVisibility(View.VISIBLE);
						mDecryptEditView.setVisibility(View.GONE);
					} else if (R.id.cancel_button == v.getId()) {
						removeDialog(DIALOG_DECRYPT);
					}
				}
			};
			decryptButton.setOnClickListener(decryptListener);
			cancelDecryptButton.setOnClickListener(decryptListener);
			dialog = new MKDialog(getParent(), decrpyPwdView);
			dialog.setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id, values);
		}
		return dialog;

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds the dialogs that carry no Bundle. They stay cached, so their click handlers read
		// selectedPosition, currentNote and the adapter cursor when pressed rather than when
		// built.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DELETE_ALL:
			dialog = new MKAlertDialogBuilder(getParent()).setMessage(R.string.title_clear_recycleTip)
					.setIcon(R.drawable.recyclebin_em).setPositiveButton(R.string.alert_delete, new View.OnClickListener() {
						public void onClick(View v) {
							if (MaiKuSyncService.isSyncing) {
								Toast.makeText(getBaseContext(), R.string.delete_note_when_syn, Toast.LENGTH_SHORT)
										.show();
							} else {
								UserAction action = new UserAction("note.delete", "", new Date());
								DataReporter.getInstance().reportData(false, action);
								// ClearTask reads the adapter's current cursor, which in this view
								// holds the recycle-bin rows.
								new ClearTask(mAdapter.getCursor()).execute();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DOWNLOAD_YOUNI_AT_ANDROIDMARKET:
			// Opens a fixed download address with ACTION_VIEW, so a browser or market app handles
			// it.
			dialog = new MKAlertDialogBuilder(getParent()).setMessage(R.string.install_youni)
					.setPositiveButton("下载", new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri downloadUri = Uri.parse("http://download.example/res/apk/776/Youni.apk");
							intent.setData(downloadUri);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_DELETE:

			dialog = new MKAlertDialogBuilder(getParent()).setMessage(R.string.title_note_deleteTip)
					.setIcon(R.drawable.recyclebin).setPositiveButton(R.string.alert_delete, new View.OnClickListener() {
						public void onClick(View v) {
							if (MaiKuSyncService.isSyncing) {
								Toast.makeText(getBaseContext(), R.string.delete_note_when_syn, Toast.LENGTH_SHORT)
										.show();
							} else {
								UserAction action = new UserAction("note.delete", "", new Date());
								DataReporter.getInstance().reportData(false, action);
								// Rereads the row at selectedPosition. In the recycle bin an
								// encrypted note needs its password before a permanent delete.
								// Other notes are deleted at once: permanently in the recycle bin,
								// otherwise moved to it.
								Note note = getNoteFromCursor(mListView.getWrappedList(), selectedPosition);
								if ("recyle".equals(type)) {
									if (note.getEncrypted() == 1) {
										isDeleteAlert = true;
										getDeletePasswordEditDialog();
									} else {
										new DeleteTask(note, true).execute();
									}

								} else {
									new DeleteTask(note, false).execute();
								}
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_SHARE_WX_CHOOSE:
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface inf, int which) {
					// which is the index of the chosen entry in the share_wx array.
					// Inote.shareNoteToWX receives it together with currentNote.
					Inote.shareNoteToWX(which, currentNote);

				}
			};

			dialog = new AlertDialog.Builder(getParent()).setTitle(R.string.share_wx).setIcon(0)
					.setItems(R.array.share_wx, onClickListener).create();

			break;
		case DIALOG_PWD:
		case DIALOG_PWD_EDIT:
			// Both ids build the same password dialog. onPrepareDialog fills the hint and clears
			// the field each time it is shown.
			dialog = getPasswordEditDialog(DIALOG_PWD_EDIT == id);
			break;

		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(getParent());
			loadingDialog.setMessage(getString(R.string.sync_Decryption));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			// Cancelling the loading dialog cancels the running password check.
			// DeleteEncryptNoteTask.onCancelled then removes this dialog.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (encryNoteReadTask != null) {
						encryNoteReadTask.cancel(true);
					}
				}
			});
			dialog = loadingDialog;
			break;
		case DIALOG_DELETE_LOADING:
			// Cannot be cancelled; DeleteTask and ClearTask remove it in onPostExecute.
			ProgressDialog dialogDelete = new ProgressDialog(getParent());
			dialogDelete.setMessage(getString(R.string.loading));
			dialogDelete.setIndeterminate(true);
			dialogDelete.setCancelable(false);
			dialog = dialogDelete;
			break;
		default:
			break;
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every show of a cached password dialog. It shows the current note's hint or
		// hides the hint line, clears the old input, and brings up the keyboard.
		switch (dialogId) {
		case DIALOG_PWD_EDIT:
		case DIALOG_PWD:
			EditText passwordEditText = (EditText) dialog.findViewById(R.id.passwordEditText);
			TextView passwordTips = (TextView) dialog.findViewById(R.id.passwordTips);
			if (currentNote != null && !StringUtil.isEmpty(currentNote.getPasswordHint())) {
				passwordTips.setText(String.format("%s%s", getString(R.string.password_tip),
						currentNote.getPasswordHint()));
			} else {
				passwordTips.setVisibility(View.GONE);
			}
			passwordEditText.setText("");
			UIUtil.popKeyboardWithEditText(passwordEditText, context);
			passwordEditText.requestFocus();
			break;
		}

	}

	/**
	 * A submitted non-empty password shows DIALOG_LOADING and starts DeleteEncryptNoteTask for
	 * currentNote. An empty one only shows an error toast.
	 */
	private Dialog getPasswordEditDialog(boolean editNote) {
		final LayoutInflater inflate = LayoutInflater.from(this);
		final View textView = inflate.inflate(R.layout.passworddialog, null);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText passwordEditText = (EditText) textView.findViewById(R.id.passwordEditText);
				String pwd = passwordEditText.getText().toString();
				if (StringUtil.hasText(pwd)) {
					showDialog(DIALOG_LOADING);
					encryNoteReadTask = new DeleteEncryptNoteTask(currentNote.get_ID(), pwd);
					encryNoteReadTask.execute(pwd);
					UIUtil.hideKeyboardWithEditText(passwordEditText, getParent());
				} else {
					Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
				}
			}
		};
		return new AlertDialog.Builder(getParent()).setView(textView)
				.setPositiveButton(R.string.submit, onClickListener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText passwordEditText = (EditText) textView.findViewById(R.id.passwordEditText);
						if (passwordEditText != null) {
							UIUtil.hideKeyboardWithEditText(passwordEditText, context);
						}

					}
				}).create();
	}

	/**
	 * Builds and shows a new password dialog on each call instead of using the managed cache, so
	 * the hint is set here rather than in onPrepareDialog. Submitting it follows the same path as
	 * getPasswordEditDialog, and because isDeleteAlert was set before this call, a verified
	 * password leads to a permanent delete.
	 */
	private void getDeletePasswordEditDialog() {
		final View textView = LayoutInflater.from(this).inflate(R.layout.passworddialog, null);
		TextView passwordTips = (TextView) textView.findViewById(R.id.passwordTips);
		if (currentNote != null && !StringUtil.isEmpty(currentNote.getPasswordHint())) {
			passwordTips.setText(String.format("%s%s", getString(R.string.password_tip),
					currentNote.getPasswordHint()));
		} else {
			passwordTips.setVisibility(View.GONE);
		}
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText passwordEditText = (EditText) textView.findViewById(R.id.passwordEditText);

				String pwd = passwordEditText.getText().toString();
				if (StringUtil.hasText(pwd)) {
					showDialog(DIALOG_LOADING);
					encryNoteReadTask = new DeleteEncryptNoteTask(currentNote.get_ID(), pwd);
					encryNoteReadTask.execute(pwd);
					UIUtil.hideKeyboardWithEditText(passwordEditText, getParent());
				} else {
					Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
				}
			}
		};
		new AlertDialog.Builder(getParent()).setView(textView).setPositiveButton(R.string.submit, onClickListener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText passwordEditText = (EditText) textView.findViewById(R.id.passwordEditText);
						if (passwordEditText != null) {
							UIUtil.hideKeyboardWithEditText(passwordEditText, context);
						}

					}
				}).create().show();
		// Raises the keyboard for the password field as soon as the dialog is shown.
		UIUtil.popKeyboardWithEditText((EditText) textView.findViewById(R.id.passwordEditText), context);
	}

	/**
	 * Encrypts (mode 0) or decrypts (mode 1) one note off the UI thread and reports failures
	 * through publishProgress codes. onPostExecute closes the matching dialog and either reloads
	 * the list or opens the decrypted note.
	 */
	private class NoteCryptTask extends AsyncTask<Void, Integer, String> {
		private String mPwd = null;
		private Note mNote = null;
		private String mPwdHint = null;
		private int mMode = -1;

		/**
		 * Null means the change is saved to the note. Non-null means decrypt only for display,
		 * with "edit" choosing the editor over the viewer.
		 */
		private Bundle mValues;

		public NoteCryptTask(String pwd, String pwdHint, int mode, Bundle values, Note note) {
			this.mPwd = pwd;
			this.mNote = note;
			this.mPwdHint = pwdHint;
			this.mMode = mode;
			this.mValues = values;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(Void... params) {
			if (mNote != null) {
				// The note passed in holds only list columns, so the full stored note is loaded
				// before its content is used.
				mNote = MaiKuStorageV2.getNoteBy_ID(mNote.get_ID());
				mNote.setPassword(mPwd);
				if (mMode == 0) {
					try {
						// Encrypts the current content with the password, marks the note
						// encrypted, stores the hint and the ciphertext, and saves it. Any
						// exception publishes code 1 and the task returns null.
						String result = NoteCrypt.encrypt(mNote.getContent(), mPwd);
						mNote.setEncrypted(1);
						mNote.setPassword(mPwd);
						mNote.setPasswordHint(mPwdHint);
						mNote.setContent(result);
						MaiKuStorageV2.updateNoteByStatus(mNote, false);
						return "ok";
					} catch (Exception e) {
						publishProgress(1);
						Log.e("maiku", "Encrypt error", e);
					}
				}
				if (mMode == 1) {
					try {
						// An encrypted note with empty local content must first be fetched from
						// the server. Without a network connection the task publishes code 4 and
						// stops.
						if (mNote != null && (mNote.getContent() == null || mNote.getContent().length() < 1)) {
							if (!Inote.isConnected()) {
								publishProgress(4);
								return null;
							} else {
								MaiKuHttpApiV2.getNoteRemote(mNote.getRid(), true);
								mNote = MaiKuStorageV2.getNoteBy_ID(mNote.get_ID());
								mNote.setPassword(mPwd);
							}
						}
						String result = null;
						// When online and the note has no local change (getUpdate() == 0), the
						// server decrypts with the password; otherwise the local content is
						// decrypted.
						if (Inote.isConnected() && mNote.getUpdate() == 0) {
							result = MaiKuHttpApiV2.getNoteContentByPwd(mNote);
						} else {
							result = NoteCrypt.decrypt(mNote.getContent(), mPwd);
						}
						// With no Bundle the decryption is saved: the flag, password and hint are
						// cleared, the content is replaced by the plaintext and a new summary is
						// taken from its text.
						if (mValues == null) {
							mNote.setEncrypted(0);
							mNote.setPassword("");
							mNote.setPasswordHint("");
							mNote.setContent(result);
							if (result != null && result.trim().length() > 0) {
								String summary = Jsoup.parse(result).text();
								if (summary != null && summary.trim().length() > 0) {
									// The summary is the plain text parsed from the HTML by Jsoup,
									// cut to at most 300 characters; a 450-character text keeps
									// characters 0 to 299.
									summary = summary.length() > 300 ? summary.substring(0, 300) : summary;
									mNote.setSummary(summary);
								}
							}
							MaiKuStorageV2.updateNoteByStatus(mNote, false);
							return "ok";
						}
						// In open or edit mode the plaintext itself is returned and nothing is
						// saved.
						return result;
					} catch (Exception e) {
						Log.e("maiku", "Decrypt error", e);
						publishProgress(2);
					} catch (OutOfMemoryError e) {
						Log.e("maiku", "Decrypt error", e);
						publishProgress(3);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Codes: 1 encryption failed, 2 wrong password, 3 decryption failed for lack of
			// memory, 4 offline while the content still has to be downloaded.
			if (values[0] == 1) {
				Toast.makeText(getApplicationContext(), "加密失败请重试", Toast.LENGTH_SHORT).show();
			} else if (values[0] == 2) {
				Toast.makeText(getApplicationContext(), "密码输入有误，请检查", Toast.LENGTH_SHORT).show();
			} else if (values[0] == 3) {
				Toast.makeText(getApplicationContext(), "解密失败，请稍后再试", Toast.LENGTH_SHORT).show();
			} else if (values[0] == 4) {
				Toast.makeText(getApplicationContext(), "解密失败，请联网后重试", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is removed instead of dismissed, so the next showDialog builds it again
			// with the current note.
			if (mMode == 0) {
				removeDialog(DIALOG_ENCRYPT);
			} else {
				removeDialog(DIALOG_DECRYPT);
			}
			// "ok" is returned only by saving paths, so the list reloads and a sync starts only
			// when the note actually changed.
			if (mValues == null && result != null && result.equals("ok")) {
				getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
				Inote.instance.startSyncByNormalAuto();
			} else if (mValues != null && result != null) {
				boolean edit = mValues.getBoolean("edit", false);
				Intent viewIntent = null;
				if (edit) {
					viewIntent = new Intent(getBaseContext(), NoteEditActivity.class);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					viewIntent = new Intent(getBaseContext(), NoteViewActivity.class);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				viewIntent.putExtra("id", mNote.get_ID());
				viewIntent.putExtra("title", mNote.getTitle());
				viewIntent.putExtra("type", type);
				viewIntent.putExtra("tag", tag);
				viewIntent.putExtra("cate_id", (category == null) ? 0L : category.get_ID());
				viewIntent.putExtra("decrypt_content", result);
				viewIntent.putExtra("pwd", mPwd);
				startActivity(viewIntent);
			}
		}
	}

	/**
	 * Checks a password by asking the server for the note's content. A non-null reply counts as a
	 * correct password, and the plaintext and password are returned in a map. When isDeleteAlert
	 * is set, a correct password goes on to delete currentNote permanently.
	 */
	private class DeleteEncryptNoteTask extends UserTask<String, Void, Map<String, String>> {
		private long mNoteId;
		private String password;

		public DeleteEncryptNoteTask(long note_id, String pwd) {
			mNoteId = note_id;
			password = pwd;
		}

		@Override
		public Map<String, String> doInBackground(String... params) {
			try {
				Note note = MaiKuStorageV2.getNoteBy_ID(mNoteId);
				note.setPassword(password);
				Map<String, String> map = null;
				// Any failure, including a rejected password, makes this return null, which
				// onPostExecute reports as a wrong password.
				String result = MaiKuHttpApiV2.getNoteContentByPwd(note);
				if (result != null) {
					map = new HashMap<String, String>();
					map.put("pwd", password);
					map.put("content", result);
					return map;
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * The loading dialog is removed whether the task finishes or is cancelled from it.
		 */
		@Override
		public void onCancelled() {
			removeDialog(DIALOG_LOADING);
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Map<String, String> resultMap) {

			removeDialog(DIALOG_LOADING);
			// A cancelled task shows nothing. A null map shows the password error toast.
			if (!isCancelled()) {
				if (resultMap == null) {
					Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
				} else {
					// The flag is cleared after the delete is started, so a later password check
					// for another purpose does not delete.
					if (isDeleteAlert) {
						new DeleteTask(currentNote, true).execute();
						isDeleteAlert = false;
					}

				}
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launch through this activity, including those from startActivityForResult, first
		// clears the static AutoSyncService.needLock flag.
		AutoSyncService.needLock = false;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		AutoSyncService.needLock = false;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as unhandled and the superclass back handling is skipped, so this
		// activity does not finish itself on back.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empties the recycle bin. Encrypted notes are counted and skipped, and every other note and
	 * its attachments are deleted permanently.
	 */
	private class ClearTask extends AsyncTask<Void, Void, Void> {

		private Cursor cursor;
		private int encryptedCount = 0;
		private List<Long> noteIds = new ArrayList<Long>();

		public ClearTask(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cursor is walked on the UI thread before doInBackground, so the background work
			// only uses the collected ids. moveToPosition(-1) makes the first moveToNext land on
			// row 0.
			showDialog(DIALOG_DELETE_LOADING);
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndexOrThrow("encrypted")) == 1) {
					encryptedCount++;
				} else {
					// _id is read with getInt and widened to long.
					noteIds.add((long) cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes each note first, then every attachment listed for it.
			for (long note_id : noteIds) {
				MaiKuStorageV2.deleteNoteForeverByID(note_id, false);
				List<AttachFile> attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(note_id);
				for (AttachFile attachFile : attachFileList) {
					MaiKuStorageV2.deleteForeverAttachByStatus(attachFile, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_DELETE_LOADING);
			getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
			Inote.instance.startSyncByNormalAuto();
			Intent intent = new Intent("com.sdo.note.widget_reload");
			sendBroadcast(intent);
			Intent intentRefresh = new Intent("REFRESH_CATEGORY_LIST");
			sendBroadcast(intentRefresh);
			int stringToast = R.string.deleted_successfully;
			// If any encrypted note was skipped, the toast says so instead of reporting full
			// success.
			if (encryptedCount > 0) {
				stringToast = R.string.delete_encrypted_toast;
			}
			Toast.makeText(NoteListActivity.this, stringToast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes one note: permanently together with its attachments when foreverDelete is set
	 * (recycle bin), otherwise by moving it to the recycle bin. Afterwards the list, widget and
	 * category list are refreshed and a sync starts.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void> {
		private Note note;
		private boolean foreverDelete;

		public DeleteTask(Note note, boolean foreverDelete) {
			this.note = note;
			this.foreverDelete = foreverDelete;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DELETE_LOADING);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null note is skipped, but the refresh in onPostExecute still runs.
			if (note != null) {
				if (foreverDelete) {
					MaiKuStorageV2.deleteNoteForeverByStatus(note, false);
					List<AttachFile> attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
					for (AttachFile attachFile : attachFileList) {
						MaiKuStorageV2.deleteForeverAttachByStatus(attachFile, false);
					}
				} else {
					MaiKuStorageV2.deleteNoteByStatus(note, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_DELETE_LOADING);
			// Refresh order: close the loading dialog, reload this list, start a sync, then
			// broadcast the widget and category refreshes.
			getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
			Inote.instance.startSyncByNormalAuto();
			Intent intent = new Intent("com.sdo.note.widget_reload");
			sendBroadcast(intent);

			Intent intentRefresh = new Intent("REFRESH_CATEGORY_LIST");
			sendBroadcast(intentRefresh);
		}
	}

	/**
	 * Context menu actions. Their ordinals serve as both item id and display order, so reordering
	 * or inserting constants changes both, consistently in both menu methods.
	 */
	public enum NoteMenu {
		EDIT, DELETE, ENCRYPT, DECRYPT, MAIL, IMPORTANCE, ADDSHORTCUT, SHARE_WX, SHARE_YOUNI, RECOVER, CLEAR_RECYCLE
	}

	/**
	 * Builds the SQL for the query code, filling the section column from mSortMode (0 means
	 * updateTime, any other value createTime), and binds the current user id. Category queries
	 * also bind _id, and tag queries bind the tag.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int queryCode, Bundle bundle) {
		MKCursorLoader cursorLoader = null;
		String sql = "";
		switch (queryCode) {
		case ALL_NOTES: // 全部笔记
			sql = String.format(SQL_ALL_NOTE, (mSortMode == 0 ? "updateTime" : "createTime"));
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID() });
			break;
		case CATEGORY_NOTES: // 笔记本
			sql = String.format(SQL_BY_CATEGORY, (mSortMode == 0 ? "updateTime" : "createTime"));
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID(),
					String.valueOf(_id) });
			break;
		case TAG_NOTES: // 标签笔记本
			// The tag queries have no %s, so the matching SQL is picked directly instead of
			// formatted.
			cursorLoader = new MKCursorLoader(getApplicationContext(), (mSortMode == 0 ? SQL_BY_TAG_UPDATETIME
					: SQL_BY_TAG_CREATTIME), new String[] { Inote.getUserID(), tag });
			break;
		case STAR_NOTES: // 星标笔记列表
			sql = String.format(SQL_STAR_NOTE, (mSortMode == 0 ? "updateTime" : "createTime"));
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID() });
			break;
		case DELETED_NOTES: // 回收站列表
			sql = String.format(SQL_DELETED_NOTE, (mSortMode == 0 ? "updateTime" : "createTime"));
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID() });
			break;
		case UNSYNC_NOTES: // 未同步笔记
			sql = String.format(SQL_UNSYNC_NOTE, (mSortMode == 0 ? "updateTime" : "createTime"));
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID() });
			break;
		case LASTVIEW_NOTES:
			// Recent notes ignore the sort mode and always order by lastviewtime.
			sql = SQL_LASTVIEW_NOTE;
			cursorLoader = new MKCursorLoader(getApplicationContext(), sql, new String[] { Inote.getUserID() });
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hands the new cursor to the adapter. After a load with zero rows the loading view is
		// hidden and emptylayout becomes the list's empty view.
		mAdapter.changeCursor(cursor);
		if ((_id >= 0 || "-1".equals(currenUserID) || !StringUtil.isEmpty(type) || !StringUtil.isEmpty(tag))
				&& cursor != null && cursor.getCount() == 0) {
			viewLoading.setVisibility(View.GONE);
			mListView.setEmptyView(viewEmpty);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		mAdapter.changeCursor(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused the fetcher is unpaused but told to exit tasks early, and pending cache
		// writes are flushed. onResume turns early exit off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	/**
	 * Shared click handler for the navigation bar, the banner and the create-note controls.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nav_back_btn:
				// Clears both static category selections on Inote before closing.
				Inote.selectCacheCategoryID = 0l;
				Inote.selectCategoryID = 0l;
				finish();
				break;
			case R.id.action_left_btn:
				UserAction action = new UserAction("note.search", "", new Date());
				DataReporter.getInstance().reportData(false, action);

				// Search is started through the parent activity, like onSearchRequested.
				getParent().startSearch(null, false, null, false);
				break;
			case R.id.nav_sync_btn:
				// Saves the position, starts a sync and spins the button once. The list reloads
				// when the sync broadcasts arrive.
				syncIndex = mListView.getWrappedList().getSelectedItemPosition();
				Inote.instance.startSyncByAction();
				final Animation am = AnimationUtils.loadAnimation(getBaseContext(), R.anim.roratesync);
				am.setRepeatCount(0);
				v.startAnimation(am);
				break;
			case R.id.experienceAccountText:
				EmailRegisterActivity.showNewTask(getBaseContext());
				break;
			case R.id.createNoteImage:
				NoteEditActivity.addShowNewTask(NoteListActivity.this);
				break;
			case R.id.createNoteLayout:
				NoteEditActivity.addShowNewTask(NoteListActivity.this);
				break;
			}
		}
	};

	/**
	 * A normal tap opens the note. In the recycle bin a tap opens the context menu instead, after
	 * currentNote and selectedPosition have been set.
	 */
	private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TabManagerActivity.isFirstExit = false;
			// Saves the position, so returning from the note lands on the same place through
			// setPosition.
			syncIndex = mListView.getWrappedList().getSelectedItemPosition();
			currentNote = getNoteFromCursor(parent, position);

			if (currentNote != null) {
				selectedPosition = position;
				if (!"recyle".equals(type)) {
					openNoteHandler(currentNote);
				} else {
					openContextMenu(view);
				}
			}

		}
	};

	/**
	 * Pauses image loading while the list scrolls and resumes it when idle. It also runs any list
	 * reload that a sync broadcast deferred.
	 */
	private AbsListView.OnScrollListener noteListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mImageFetcher.setPauseWork(false);
			} else {
				mImageFetcher.setPauseWork(true);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// onScroll is called often, so the flag is cleared first and the deferred reload runs
			// only once.
			if (refresh) {
				refresh = false;
				getSupportLoaderManager().restartLoader(mCurrentQueryCode, null, NoteListActivity.this);
			}
		}

	};

	/**
	 * Last list position jumped to by the fast-scroll panel. It is reset to 0 when the finger
	 * lifts.
	 */
	private int index = 0;

	// Fast scroll panel: maps the touch height to a list position
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		private void updateIndex(View v, MotionEvent event) {
			// Scales the touch height to a row: y = 150 on a 600-pixel panel over 200 rows gives
			// 150 * 200 / 600 = 50. The list jumps only when the row changes, so small moves do
			// not call setSelection again.
			int tempIndex = (int) (event.getY() * mListView.getCount() / v.getHeight());
			if (tempIndex != index) {
				index = tempIndex;
				mListView.setSelection(index);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;

			// Touches are handled only inside the panel's height. ACTION_DOWN starts from the
			// selected position, fades the panel in and jumps at once.
			if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > 0
					&& event.getY() <= v.getHeight()) {
				index = mListView.getWrappedList().getSelectedItemPosition();
				result = true;
				mFastScrollPanle.startAnimation(mFadeInAnimation);
				// 166 of 255 is about 0.65, matching the end value of the fade-in animation.
				mFastScrollPanle.setAlpha(166);
				updateIndex(v, event);
			} else if (MotionEvent.ACTION_MOVE == event.getAction() && event.getY() > 0
					&& event.getY() <= v.getHeight()) {
				result = true;
				updateIndex(v, event);
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				// Lifting the finger hides the panel and resets the tracked index, whatever the
				// touch position.
				mFastScrollPanle.setAlpha(0);
				index = 0;
				result = true;
			}
			return result;
		}
	};

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {

		Toast.makeText(this, "onResponResponRespasdkjflsaj", Toast.LENGTH_LONG).show();
		Log.e(getApplication().toString(), "---------onResp-----------------------" + resp.errCode);
	}

	/**
	 * Shares currentNote to WeChat as a web page. The link is built by replacing "userid" and
	 * "noteid" in a template with the user id and the note's rid, and the title and summary become
	 * the message text. A flag of 0 sends to a chat session and any other value to the timeline.
	 */
	private void shareWX(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example/u/userid/n/noteid".replace("userid", Inote.getUserID()).replace(
				"noteid", currentNote.getRid());
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = currentNote.getTitle();
		msg.description = currentNote.getSummary();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag is the current time in milliseconds.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		mWXAPI.sendReq(req);

	}
}
