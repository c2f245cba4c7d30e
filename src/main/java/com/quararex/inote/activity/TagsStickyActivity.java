/*
 * Shows the signed-in user's notes grouped by tag, switching between two lists kept in one screen.
 * In the default mode a per-tag count query runs first and its result becomes a map of row ranges;
 * only after that does the note query load into the sticky-header list, so the adapter has the
 * ranges before it gets rows. In tag mode the same count query feeds a flat list of tags, which
 * can be switched into a delete mode where tags are removed by a background task. The mode flag
 * and two scroll positions persist in default shared preferences, and broadcasts trigger a reload
 * or close the screen.
 */
package com.quararex.inote.activity;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.tabgroup.TabGroupActivity;
import com.quararex.inote.adapter.TagStickyHeaderAdapter;
import com.quararex.inote.adapter.TimelineCursorAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.control.TimelineListener;
import com.quararex.inote.model.Tag;
import com.quararex.inote.model.TagMark;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.ImageCache;
import com.quararex.inote.util.ImageFetcher;
import com.quararex.inote.util.MKCursorLoader;
import com.quararex.inote.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Hosted inside an activity group: dialogs, note launches and child activities all go through
 * getParent(), so the parent must be present.
 */
public class TagsStickyActivity extends BaseFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, android.view.View.OnClickListener, TimelineListener {

	/**
	 * Loader ids: 0 is the note query run through this activity's own callbacks, 1 is the count
	 * query run through one of the inner callback classes.
	 */
	private final int TAG_QUERY_ID = 0;
	private final int TAG_QUERY_COUNT_ID = 1;
	/**
	 * Wrapping both the note's tag string and the tag name in commas matches whole entries only,
	 * e.g. tags "home,work" becomes ",home,work," which contains ",work," but not ",wor,". A note
	 * with two tags yields two rows, one per tag, ordered by tag name.
	 */
	private String TAG_SQL = "select distinct b._id, b.title, a.name, b.summary, b.picurl1, b.encrypted, b.updateTime from tags a , notes b where "
			+ "','||b.tags||',' like ('%,' || a.name || ',%') and b.isDelete = 0 and b.uid = ? and a.uid = ? order by a.name asc";

	/**
	 * Returns each tag's id, name and number of non-deleted notes carrying it, using the same
	 * comma-wrapped match as TAG_SQL, so each count equals the number of rows that tag gets in
	 * TAG_SQL.
	 */
	private String TAG_COUNT_SQL = "select distinct _id, name, (select count(_id) from notes where isDelete = 0 and uid = ? and "
			+ "','||tags||',' like ('%,' || tags.[name] || ',%')) as note_count from tags where uid = ? order by name asc";

	/**
	 * Groups by name, giving one row per distinct tag name with no counts.
	 */
	private String TAG_COUNT_SQL_MOD = "select _id, name from tags where uid = ? group by name order by name";

	/**
	 * First visible list positions, written on pause and read back on create.
	 */
	private int vPostion = 0, tPostion = 0;
	private View loadView = null;
	private View emptyView = null;
	private TagStickyHeaderAdapter mAdapter = null;

	private int mSortMode = 0;
    private ImageFetcher mImageFetcher;

    private StickyListHeadersListView listView;

    private ListView listViewMode;

    /**
     * Tag name to its row range in the note query; the same instance is handed to the sticky
     * adapter and refilled in place on each count load.
     */
    private Map<String,TagMark> map = new HashMap<String,TagMark>();

    /**
     * False shows the sticky note list; true shows the flat tag list with the delete button.
     */
    private boolean isTagMode = false;

    private final String TagMode = "TagMode";
	private TimelineCursorAdapter timelineCursorAdapter;
	private ImageButton deleteTagBtn;
	private ImageButton modeTagBtn;

	private final String VPostion = "VPostion";
	private final String TPostion = "TPostion";
	/**
	 * Back returns false without reaching super, so this activity does not finish itself and the
	 * key is reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	private int selectedPosition;
	private BroadcastReceiver syncReceiver;
	private BroadcastReceiver finsihReceiver;
	private static final int DIALOG_WAIT_DELETE = 0;
	/**
	 * Only meaningful in tag mode; leaving tag mode forces it back to false.
	 */
	private boolean isDeleteMode  = false;
	private int selectedTagPosition;
	private SharedPreferences mSharedPreferences;
	private View tagModeImage;
	private View tagLayout;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_WAIT_DELETE:
				// Built on the parent activity so the dialog attaches to the visible host window.
				ProgressDialog progressDialog = new ProgressDialog(getParent());
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.delete_tag_loading));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	public void startActivity(Intent it) {
		// Cleared before every launch routed through this activity.
		AutoSyncService.needLock = false;
		super.startActivity(it);
	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Kept for onContextItemSelected, which receives only the menu item.
		selectedPosition = info.position;

		conMenu.add(1, TagsListActivity.TagListMenu.DELETE.ordinal(), TagsListActivity.TagListMenu.DELETE.ordinal(),
				this.getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Builds a Tag from the first two columns of the chosen row and, for the delete item,
		// starts DeleteTagTask.
		Cursor cursor = (Cursor) listView.getItemAtPosition(selectedPosition);
		Tag tag = new Tag();
		tag.setId(cursor.getLong(0));
		tag.setName(cursor.getString(1));
		if (item.getItemId() == TagsListActivity.TagListMenu.DELETE.ordinal()) {
			new DeleteTagTask().execute(tag);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Exceptions from unregistering are ignored so that super.onDestroy() always runs.
		try {
			unregisterReceiver(syncReceiver);
			unregisterReceiver(finsihReceiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	private void initReceiver() {
		syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String key = intent.getStringExtra("key");
				// Sync broadcasts whose "key" extra is "s_category" are ignored; any other sync
				// broadcast reloads the lists.
				if ("s_category".equals(key))
					return;
				refresh();
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so both receivers live for the
		// activity's whole life.
		registerReceiver(syncReceiver, new IntentFilter("com.sdo.note.sync"));
		// close this screen on logout
		finsihReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagstickylayout);
		tagModeImage = findViewById(R.id.tagModeImage);
		tagLayout = findViewById(R.id.tagLayout);
		((TextView) findViewById(R.id.nav_title_label)).setText(R.string.tag);
		mSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		// Mode and positions come from the same preferences that onClick and savePosition write.
		isTagMode =  mSharedPreferences.getBoolean(TagMode, false);
		vPostion = mSharedPreferences.getInt(VPostion, 0);
		tPostion = mSharedPreferences.getInt(TPostion, 0);
        listView = (StickyListHeadersListView) findViewById(R.id.taglistView);
        listView.setDivider(null);
        listViewMode = (ListView) findViewById(R.id.tagModelistView);
        listViewMode.setDivider(null);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mSortMode = sp.getInt("note_sort" + Inote.getUserID(), 0);
		loadView = findViewById(R.id.load);
		emptyView = findViewById(R.id.empty);
		// Both lists share the loading view as their empty view; onLoadFinished hides it and shows
		// the empty view when a load returns no rows.
		if (isTagMode) {
			tagLayout.setVisibility(View.GONE);
			tagModeImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listViewMode.setVisibility(View.VISIBLE);
			listView.setEmptyView(loadView);
			listViewMode.setEmptyView(loadView);
		} else {
			tagLayout.setVisibility(View.VISIBLE);
			tagModeImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listViewMode.setVisibility(View.GONE);
			listView.setEmptyView(loadView);
			listViewMode.setEmptyView(loadView);
		}
		// Thumbnail loader for the sticky adapter, backed by a memory cache named "images".
		mImageFetcher = new ImageFetcher(this.getBaseContext(), getResources().getDimensionPixelSize(R.dimen.thumb_width_size),
				getResources().getDimensionPixelSize(R.dimen.thumb_height_size));
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getApplicationContext(), "images");
		cacheParams.setMemCacheSizePercent(getBaseContext());
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // Both adapters start without a cursor; the loaders supply cursors later.
        mAdapter = new TagStickyHeaderAdapter(mImageFetcher, this.getBaseContext(), null,false,this);
        timelineCursorAdapter = new TimelineCursorAdapter(this.getBaseContext(), null,false,this);

        // The sticky list gets no item listener; taps on its notes arrive through onTagItemClick
        // from its adapter instead.
        listView.setOnItemClickListener(null);
		listView.setAdapter(mAdapter);
		listViewMode.setOnItemClickListener(this);
		listViewMode.setAdapter(timelineCursorAdapter);

		deleteTagBtn = (ImageButton) findViewById(R.id.action_left_btn);
		deleteTagBtn.setVisibility(View.VISIBLE);
		deleteTagBtn.setImageDrawable(null);
		deleteTagBtn.setBackgroundResource(R.drawable.icon_delete_selector);
		deleteTagBtn.setOnClickListener(this);
		// The button is first made visible and given the delete icon, then hidden unless tag mode
		// is on.
		deleteTagBtn.setVisibility(isTagMode ? View.VISIBLE : View.GONE);
		modeTagBtn = (ImageButton)findViewById(R.id.nav_sync_btn);
		modeTagBtn.setVisibility(View.VISIBLE);
		if(isTagMode){
			modeTagBtn.setBackgroundResource(R.drawable.icon_fold_selector);
		}else{
			modeTagBtn.setBackgroundResource(R.drawable.icon_unfold_selector);
		}
		modeTagBtn.setImageDrawable(null);
		modeTagBtn.setOnClickListener(this);
		// Receivers are registered before the first load so a sync finishing during it still
		// triggers a reload.
		initReceiver();
		initCountLoader();
	}

	public boolean onSearchRequested() {
		if (getParent() instanceof ActivityGroup) {
			return ((ActivityGroup) getParent()).onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}

	/*
	 * On API 11+, calls the activity's FragmentManager.noteStateNotSaved() via reflection.
	 */
	private void invokeFragmentManagerNoteStateNotSaved() {
	    // The reflection below walks up the superclasses until one is named "Activity", reads its
	    // "mFragments" field and invokes the no-argument noteStateNotSaved on that object. If no
	    // such class is found, cls becomes null and the resulting exception is logged, like any
	    // other failure here.
	    if (Build.VERSION.SDK_INT < 11) { return; }
	    try {
	        Class cls = getClass();
	        do {
	            cls = cls.getSuperclass();
	        } while (!"Activity".equals(cls.getSimpleName()));
	        Field fragmentMgrField = cls.getDeclaredField("mFragments");
	        fragmentMgrField.setAccessible(true);
	        Object fragmentMgr = fragmentMgrField.get(this);
	        cls = fragmentMgr.getClass();
	        Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved", new Class[] {});
	        noteStateNotSavedMethod.invoke(fragmentMgr, new Object[] {});
	        Log.d("invokeFragmentManagerNoteStateNotSaved", "Successful call for noteStateNotSaved!!!");
	    } catch (Exception ex) {
	        Log.e("invokeFragmentManagerNoteStateNotSaved", "Exception on worka FM.noteStateNotSaved", ex);
	    }
	}


	/**
	 * Picks the callbacks for the current mode. An existing loader is restarted, because
	 * initLoader on an existing id keeps the old data and would not rerun the query with the new
	 * callbacks.
	 */
	private void initCountLoader() {
		if(isTagMode){
			deleteTagBtn.setBackgroundResource(R.drawable.icon_delete_selector);
		}else{
			deleteTagBtn.setBackgroundDrawable(null);
		}
		if(getSupportLoaderManager().getLoader(TAG_QUERY_COUNT_ID) != null){
			getSupportLoaderManager().restartLoader(TAG_QUERY_COUNT_ID, null,isTagMode ? new TagModeLoaderCallbacks():new TagLoaderCallbacks());
		}else{
			getSupportLoaderManager().initLoader(TAG_QUERY_COUNT_ID, null,isTagMode ? new TagModeLoaderCallbacks():new TagLoaderCallbacks());
		}
	}

	/**
	 * Commits synchronously so the values are stored before the activity can be killed after
	 * onPause.
	 */
	private void savePosition() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(TPostion, tPostion);
		editor.putInt(VPostion, vPostion);
		editor.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
	}

	/**
	 * Runs the note query with this activity as callbacks; called only after TagLoaderCallbacks
	 * has rebuilt the range map.
	 */
	private void initLoader() {
		if(getSupportLoaderManager().getLoader(TAG_QUERY_ID) != null){
			getSupportLoaderManager().restartLoader(TAG_QUERY_ID, null,this);
		}else{
			getSupportLoaderManager().initLoader(TAG_QUERY_ID, null,this);
		}
	}

	/**
	 * Reloads from the count query; in the default mode that chains into the note query.
	 */
	public void refresh() {
		listView.requestFocus();
		listView.requestFocusFromTouch();
		initCountLoader();
	}

	/**
	 * Only the note query id is created here; any other id is logged and gets null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		MKCursorLoader cursorLoader = null;
		if (id == TAG_QUERY_ID) {
			// Falls back to "-1" when there is no user id; the same value fills both placeholders,
			// one for notes and one for tags.
			String uid = "-1";
			if(!StringUtil.isEmpty(Inote.getUserID())){
				uid = Inote.getUserID();
			}
			cursorLoader = new MKCursorLoader(this, TAG_SQL, new String[]{ uid, uid });
		} else {
			Log.e("onCreateLoader", "this");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Skipped in tag mode so a late note load cannot reset the empty view over the tag list.
		if(!isTagMode) {
            mAdapter.changeCursor(cursor);
            if (cursor != null&& cursor.getCount() >= 1) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.GONE);
            }
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Ignored while deleting; clicks come from the tag list, whose listener is also removed in
	 * delete mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!isDeleteMode) {
			if (isTagMode) {
				TabManagerActivity.isFirstExit = false;
				tPostion = listView.getFirstVisiblePosition();
				Cursor cursor_tag = (Cursor) parent.getItemAtPosition(position);
				// Opens the notes for the tapped tag as a child of the tab group, passing the tag
				// name under "tag".
				Intent it = new Intent(getParent(), NoteListActivity.class);
				it.putExtra("tag", cursor_tag.getString(cursor_tag.getColumnIndexOrThrow("name")));
				((TabGroupActivity) getParent()).startChildActivity("notelist", it);
			} else {
                vPostion = listView.getFirstVisiblePosition();
                TabManagerActivity.isFirstExit = false;
                Cursor cursor = (Cursor) parent
                        .getItemAtPosition(position);
                if (cursor != null) {
                    long _id = cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id"));
                    String note_title = cursor.getString(cursor
                            .getColumnIndexOrThrow("title"));
                    openNote(_id, note_title);
                }
            }
		}
	}

	/**
	 * Launched through the parent so the note screen starts from the host activity.
	 */
	private void openNote(long _id, String note_title) {
		Intent it = new Intent(this, NoteViewActivity.class);
		it.putExtra("id", _id);
		it.putExtra("title", note_title);
		getParent().startActivity(it);
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.nav_sync_btn){
			// Toggles the mode, swaps which list and header are visible, and changes the mode
			// button icon to match.
			isTagMode = !isTagMode;
			if(isTagMode){
				tagLayout.setVisibility(View.GONE);
				tagModeImage.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				listViewMode.setVisibility(View.VISIBLE);
				modeTagBtn.setBackgroundResource(R.drawable.icon_fold_selector);
			}else{
				tagLayout.setVisibility(View.VISIBLE);
				tagModeImage.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listViewMode.setVisibility(View.GONE);
				modeTagBtn.setBackgroundResource(R.drawable.icon_unfold_selector);
			}
			// Stores the sticky list's first visible position in the field for the mode being
			// entered.
			if(isTagMode){
				tPostion  = listView.getFirstVisiblePosition();
				deleteTagBtn.setBackgroundResource(R.drawable.icon_delete_selector);
			}else{
				vPostion = listView.getFirstVisiblePosition();
				deleteTagBtn.setBackgroundDrawable(null);
				// Leaving tag mode ends delete mode and restores tag clicks so the next visit
				// starts clean.
				isDeleteMode = false;
				timelineCursorAdapter.setDeleteMode(false);
				listViewMode.setOnItemClickListener(this);

			}
			// The delete button shows in tag mode only.
			deleteTagBtn.setVisibility(isTagMode ? View.VISIBLE : View.GONE);
			// Restarts the count loader with the callbacks of the new mode, then saves the mode.
			initCountLoader();
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putBoolean(TagMode, isTagMode);
			editor.commit();

		}else if( v.getId() == R.id.action_left_btn){
			// In delete mode tag taps are disabled and the button shows a finish icon; the
			// adapter's delete controls call deleteTag.
			if(!isDeleteMode){
				listViewMode.setOnItemClickListener(null);
				deleteTagBtn.setBackgroundResource(R.drawable.icon_finish_selector);
			}else{
				listViewMode.setOnItemClickListener(this);
				deleteTagBtn.setBackgroundResource(R.drawable.icon_delete_selector);
			}
			isDeleteMode = !isDeleteMode;
			timelineCursorAdapter.setDeleteMode(isDeleteMode);
		}

	}
	/**
	 * Called back by the tag adapter; columns 0 and 1 of a count-query row are the tag id and
	 * name.
	 */
	@Override
	public void deleteTag(int position) {
		Cursor cursor_tag = (Cursor) timelineCursorAdapter.getItem(position);
		if(cursor_tag != null){
			Tag tag = new Tag();
			tag.setId(cursor_tag.getLong(0));
			tag.setName(cursor_tag.getString(1));
			new DeleteTagTask().execute(tag);
		}
	}

	/**
	 * Called back by the sticky adapter for a note row; reads _id and title by column name and
	 * opens the note.
	 */
	@Override
	public void onTagItemClick(int position) {
		vPostion = listView.getFirstVisiblePosition();
		TabManagerActivity.isFirstExit = false;
		Cursor cursor = (Cursor) mAdapter
				.getItem(position);
		if (cursor != null) {
			long _id = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			String note_title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));
			openNote(_id, note_title);
		}
	}

	/**
	 * Count-query callbacks for tag mode: the rows go straight into the tag list adapter.
	 */
	class TagModeLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String uid = "-1";
			if(!StringUtil.isEmpty(Inote.getUserID())){
				uid = Inote.getUserID();
			}
			return  new MKCursorLoader(getBaseContext(), TAG_COUNT_SQL, new String[]{uid, uid});
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			timelineCursorAdapter.changeCursor(cursor);
			if (cursor != null&& cursor.getCount() >= 1) {

				emptyView.setVisibility(View.GONE);
			} else {

				emptyView.setVisibility(View.VISIBLE);
				loadView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			timelineCursorAdapter.changeCursor(null);
		}
	}

	/**
	 * Count-query callbacks for the default mode: rows become tag ranges, then the note query
	 * starts.
	 */
	class TagLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String uid = "-1";
			if(!StringUtil.isEmpty(Inote.getUserID())){
				uid = Inote.getUserID();
			}
			return  new MKCursorLoader(getBaseContext(), TAG_COUNT_SQL, new String[]{uid, uid});
		}

		/**
		 * Ranges are cumulative in name order, e.g. counts work=3 and home=2 (rows sorted home,
		 * work) give home start 0 end 2 and work start 2 end 5.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			Map<String,TagMark> mapNew = new HashMap<String,TagMark>();
			if(cursor != null){
			    int totalcount = 0;
                int index = 0;
                while (cursor.moveToNext()){
                    int count = cursor.getInt(2);
                    // Tags with no notes are skipped because they have no rows in the note query.
                    if(count == 0){
                        continue;
                    }
                    String name = cursor.getString(1);
                    int newTotal = totalcount+count;
                    TagMark tagMark = new TagMark();
                    tagMark.start = totalcount;
                    tagMark.end = newTotal;
                    tagMark.indexId = index;
					// A repeated name keeps its first range and does not advance the running total
					// or the index.
					if (!mapNew.containsKey(name)){
                        mapNew.put(name,tagMark);
                        totalcount = newTotal;
                        index++;
                        // indexId cycles through 0, 1, 2 for successive recorded tags.
                        if(index>2){
                            index = 0;
                        }
                    }
                }
			}
			// Refilled in place so the adapter's reference stays the same object.
			map.clear();
			map.putAll(mapNew);
			mAdapter.setMap(map);
			// The note query starts only now, after the adapter already has the ranges.
			initLoader();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.changeCursor(null);
		}
	}

	/**
	 * Deletes one tag, strips it from each note that uses it, then reloads the lists and starts a
	 * sync.
	 */
	private class DeleteTagTask extends AsyncTask<Tag, Integer, Boolean> {
		private Tag tag;
		private String uid = "-1";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_WAIT_DELETE);
			// The user id is read on the UI thread before the background work runs.
			uid = Inote.getUserID();
		}

		@Override
		protected Boolean doInBackground(Tag... params) {
			tag = params[0];
			// The tag record is removed first; the notes still carrying the name are then fetched
			// and rewritten.
			MaiKuStorageV2.deleteTag(tag, uid);
			// delete tag from notes
			Cursor cursor = MaiKuStorageV2.getNotesByTag(tag.getName(), uid);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long note_id = cursor.getLong(0);
					String tags = cursor.getString(1);
					// Splits the note's comma-joined tags into a mutable list.
					ArrayList<String> tagList = new ArrayList<String>(Arrays.asList(tags.split(",")));
					// List.remove(Object) drops only the first equal entry, e.g. "a,b,a" without
					// "a" becomes "b,a".
					tagList.remove(tag.getName());
					tags = StringUtil.join(tagList, ",");
					MaiKuStorageV2.getInstance().updateNoteTag(note_id, tags);
				}
				cursor.close();
			}
			// Always returns null; onPostExecute does not use the result.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// tag is set at the start of doInBackground, so a non-null tag means the task ran, and
			// the lists are reloaded.
			if (tag != null) {
				initCountLoader();
			}
			// The dialog is removed rather than dismissed, so onCreateDialog builds a new one next
			// time.
			Inote.instance.startSyncByNormalAuto();

			removeDialog(DIALOG_WAIT_DELETE);
		}
	}
}
