/*
 * Shows the current user's tags, each with the number of live notes that carry it, through a
 * loader that runs TAG_SQL. Tapping a row opens the note list for that tag inside the parent
 * TabGroupActivity. The context menu deletes a tag through DeleteTagTask, which also strips the
 * name from every note that has it. The list is requeried on each onResume, after a delete, on
 * sync broadcasts and through refresh(). A logout broadcast closes the activity.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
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
import com.quararex.inote.activity.view.TagEditActivity;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Tag;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.MKCursorLoader;
import com.quararex.inote.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * 标签列表显示
 * 
 */
public class TagsListActivity extends BaseFragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * First visible row, saved when a tag is opened and restored by refresh().
	 */
	private int vPostion = 0;
	private static final int DIALOG_WAIT_DELETE = 0;

	private ListView listView;
	private int selectedPosition;
	private BroadcastReceiver syncReceiver;

	private BroadcastReceiver finsihReceiver;

	private final int TAG_QUERY_ID = 0;
	/**
	 * Counts a note when its comma-wrapped tags contain the comma-wrapped name. For example,
	 * ",work,home," matches "%,home,%", but "homework" would not match "home". Both placeholders
	 * are bound to the same user id in onCreateLoader. Columns are _id, name, note_count.
	 */
	private static final String TAG_SQL = "select _id, name, (select count(_id) from notes where isDelete = 0 and uid = ? and ','||notes.tags||',' like '%,'||tags.[name]||',%') as note_count from tags where uid = ? order by name";

	private SimpleCursorAdapter mAdapter = null;
	/* 加载提示 */
	private View loadView = null;
	private View emptyView = null;

	private AdapterView.OnItemClickListener ontagItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TabManagerActivity.isFirstExit = false;
			vPostion = listView.getFirstVisiblePosition();//保存下当前列表的位置
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			Intent i = new Intent(getParent(), NoteListActivity.class);
			i.putExtra("tag", cursor.getString(cursor.getColumnIndexOrThrow("name")));
			((TabGroupActivity) getParent()).startChildActivity("notelist", i);
			UserAction action = new UserAction("note.list", "", new Date());
			DataReporter.getInstance().reportData(false, action);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagslist);
		listView = (ListView) findViewById(R.id.taglistView);
		loadView = findViewById(R.id.load);
		emptyView = findViewById(R.id.empty);
		// The loading view is the list's empty view. emptyView is toggled separately in
		// onLoadFinished.
		listView.setEmptyView(loadView);
		listView.setOnItemClickListener(ontagItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		listView.setDivider(null);
		// Binds the name and note_count columns to the two text views of each row. No cursor is
		// set until the loader delivers one.
		mAdapter = new SimpleCursorAdapter(this, R.layout.tagitem,
				null, new String[] {"name", "note_count" },
				new int[] { R.id.tag_item_name, R.id.tag_count_textview },
				0);
		listView.setAdapter(mAdapter);
		TextView nav_title_label = (TextView) findViewById(R.id.nav_title_label);
		nav_title_label.setText(getString(R.string.tag));
		findViewById(R.id.nav_sync_btn).setVisibility(View.GONE);
		ImageButton addbut = (ImageButton) findViewById(R.id.action_left_btn);
		addbut.setVisibility(View.VISIBLE);
		addbut.setImageResource(R.drawable.add_cata);
		addbut.setOnClickListener(this);
		initReceiver();

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/**
		 * 通过反射调用 FragmentManager.noteStateNotSaved()
		 */
		this.invokeFragmentManagerNoteStateNotSaved();
	}

	/**
	 * invoke java reflection call: getFragmentManager().noteStateNotSaved()
	 */
	private void invokeFragmentManagerNoteStateNotSaved() {
		/**
		 * For Honeycomb and later devices
		 */
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		try {
			// Walks up the superclass chain to the class whose simple name is "Activity", then
			// calls noteStateNotSaved reflectively on its mFragments object. Any failure,
			// including running off the top of the chain, is caught and only logged.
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

	protected void onResume() {
		super.onResume();
		// Restarts an existing loader so each resume requeries. initLoader is used only the first
		// time.
		Loader loader = getSupportLoaderManager().getLoader(TAG_QUERY_ID);
		if (loader != null) {
			getSupportLoaderManager().restartLoader(TAG_QUERY_ID, null, this);
		} else {
			getSupportLoaderManager().initLoader(TAG_QUERY_ID, null, this);
		}
	}

	@Override
	public boolean onSearchRequested() {
		final Activity parent = getParent();
		// When hosted in an ActivityGroup, the search request is handed to the parent.
		return (parent instanceof ActivityGroup) ? parent.onSearchRequested() : super.onSearchRequested();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregister errors are swallowed so super.onDestroy still runs.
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
				// Sync broadcasts reload the tags unless their "key" extra is "s_category".
				if (!"s_category".equals(key)) {
					getSupportLoaderManager().restartLoader(TAG_QUERY_ID, null, TagsListActivity.this);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sdo.note.sync");
		this.registerReceiver(syncReceiver, filter);

		// for finish
		finsihReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TagsListActivity.this.finish();
			}
		};

		IntentFilter finsiFilter = new IntentFilter();
		finsiFilter.addAction("com.sdo.note.loginout");
		this.registerReceiver(finsihReceiver, finsiFilter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Remembered because onContextItemSelected needs the row, and the menu item does not carry
		// it.
		selectedPosition = info.position;
		// DELETE.ordinal() (0) serves as both item id and order, and onContextItemSelected
		// compares against it.
		conMenu.add(1, TagListMenu.DELETE.ordinal(), TagListMenu.DELETE.ordinal(), getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor c = (Cursor) listView.getItemAtPosition(selectedPosition);
		Tag tag = new Tag();
		// Columns 0 and 1 are _id and name, matching the select order in TAG_SQL.
		tag.setId(c.getLong(0));
		tag.setName(c.getString(1));
		if (item.getItemId() == TagListMenu.DELETE.ordinal()) {
			new DeleteTagTask().execute(tag);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void startActivity(Intent intent) {
		// Clears AutoSyncService.needLock before every launch from this activity.
		AutoSyncService.needLock = false;
		super.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_left_btn:
			TagEditActivity.show(this);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog progressDialog = null;
		switch (id) {
		case DIALOG_WAIT_DELETE:
			// Built on the parent activity, which hosts this one as a tab child. Ids other than
			// DIALOG_WAIT_DELETE go to the superclass.
			progressDialog = new ProgressDialog(getParent());
			((ProgressDialog) progressDialog).setMessage(getString(R.string.delete_tag_loading));
			break;
		default:
			progressDialog = super.onCreateDialog(id);
			break;
		}
		return progressDialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is reported as unhandled and super is skipped, so this activity's default back
			// handling does not run.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class DeleteTagTask extends AsyncTask<Tag, Integer, Boolean> {

		private String uid = "-1";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_WAIT_DELETE);
			// The user id is read on the UI thread before the background work. "-1" is only its
			// initial value.
			uid = Inote.getUserID();
		}

		@Override
		protected Boolean doInBackground(Tag... params) {
			Tag tag = params[0];
			// After deleting the tag, each note that has it gets the name removed from its comma
			// list and is saved. For example, "a,work,b" becomes "a,b". Only the first matching
			// entry in a note is removed.
			MaiKuStorageV2.deleteTag(tag, uid);
			Cursor cur = MaiKuStorageV2.getNotesByTag(tag.getName(), uid);
			if (cur != null) {
				while (cur.moveToNext()) {
					long note_id = cur.getLong(0);
					String tags = cur.getString(1);
					ArrayList<String> list_after = new ArrayList<String>(
							Arrays.asList(tags.split(",")));
					list_after.remove(tag.getName());
					tags = StringUtil.join(list_after, ",");
					MaiKuStorageV2.getInstance().updateNoteTag(note_id, tags);
				}
				cur.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Requeries the list so the deleted tag and changed counts disappear, then closes the
			// wait dialog.
			getSupportLoaderManager().restartLoader(TAG_QUERY_ID, null, TagsListActivity.this);
			removeDialog(DIALOG_WAIT_DELETE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == TAG_QUERY_ID) {
			return new MKCursorLoader(this, TAG_SQL, new String[] { Inote.getUserID(),
					Inote.getUserID() });
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor. The empty view shows when the result is null or
		// has no rows.
		mAdapter.changeCursor(cursor);
		if (null != cursor && cursor.getCount() >= 1) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the loader's data is no longer referenced.
		mAdapter.changeCursor(null);
	}

	/**
	 * 刷新标签列表数据
	 */
	public void refresh() {
		// Takes focus, requeries the same way as onResume, then scrolls back to the row saved when
		// a tag was opened.
		listView.requestFocus();
		listView.requestFocusFromTouch();
		Loader loader = getSupportLoaderManager().getLoader(TAG_QUERY_ID);
		if (loader != null) {
			getSupportLoaderManager().restartLoader(TAG_QUERY_ID, null, this);
		} else {
			getSupportLoaderManager().initLoader(TAG_QUERY_ID, null, this);
		}

		listView.setSelection(vPostion);
	}

	public static enum TagListMenu {
		DELETE;
	}
}
