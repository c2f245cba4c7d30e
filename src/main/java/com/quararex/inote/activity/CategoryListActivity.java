/*
 * Shows the current user's note categories as a two-level expandable list and, when a row is
 * clicked, opens a note list inside the parent tab group. A background task reads the categories
 * and their note counts from the local database. It puts fixed header groups with negative ids
 * first, nests rows that have a parent id under that parent, and hands both structures to the
 * adapter on the UI thread. Sync, login and refresh broadcasts trigger reloads, and the isLoading
 * and reloadPending flags keep only one load running at a time. The context menu and the left
 * action button lead to adding, editing or deleting a category; a delete is confirmed in a dialog,
 * then starts a sync and a reload.
 */
package com.quararex.inote.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.tabgroup.TabGroupActivity;
import com.quararex.inote.activity.view.CategoryEditActivity;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.activity.view.MKDialog;
import com.quararex.inote.adapter.CategoryExpandableListAdapter;
import com.quararex.inote.adapter.CategoryExpandableListAdapter.CategoryLite;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.UserAction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Runs inside a TabGroupActivity: getParent() is cast to it to start child activities, and it is
 * also the context for dialogs and the category editor.
 */
public class CategoryListActivity extends FragmentActivity implements OnClickListener {

	private CategoryExpandableListAdapter mAdapter = null;

	/**
	 * Ordinals double as menu item ids and menu order: ADD_CATEGORY is 0, EDIT_CATEGORY is 1 and
	 * DELETE_CATEGORY is 2.
	 */
	public enum CategoryMenu {
		ADD_CATEGORY, EDIT_CATEGORY, DELETE_CATEGORY
	}

	private static final int DIALOG_DELETE = 0;
	
	/**
	 * Set in onCreateContextMenu and read later by the edit item and by the delete dialog's
	 * confirm button.
	 */
	private long currentSelectCategoryID = 0;

	// expandable listview
	private ExpandableListView mCategoryExpandableListView = null;
	private OnGroupClickListener mOnGroupClickListener = null;
	private OnChildClickListener mOnChildClickListener = null;
	/**
	 * Holds the first visible list position taken on each click, so requestListViewFocus can
	 * scroll back to it.
	 */
	private int vPostion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.categorylist);
		initView();

		// The adapter starts with null lists; it gets data only when ParseCategoriesTask calls
		// updateCategories.
		mAdapter = new CategoryExpandableListAdapter(null, null, this,
				mCategoryExpandableListView);
		mCategoryExpandableListView.setAdapter(mAdapter);
		mCategoryExpandableListView.setGroupIndicator(null);

		mOnGroupClickListener = new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean result = false;
				TabManagerActivity.isFirstExit = false;
				vPostion = mCategoryExpandableListView
						.getFirstVisiblePosition();
				Object obj = mAdapter.getGroup(groupPosition);
				CategoryLite category = null;
				if (obj == null)
					return result;
				category = (CategoryLite) obj;
				// Header rows are built with accessLevel 3, so they are consumed here without
				// opening anything. Returning true also stops the list from expanding or
				// collapsing them.
				if (category.accessLevel == 3) {
					result = true;
				} else {
					Intent intent = new Intent(getParent(),
							NoteListActivity.class);

					long category_ID = category.id;
					String type = null;
					// Positions 0 to 3 are always the four virtual groups added first in
					// doInBackground, in the same order. For example, position 1 has id -5 and
					// sends type "lastview". Real categories send a null type and are picked by id
					// alone.
					if (groupPosition == 0)
						type = "star";
					else if (groupPosition == 1)
						type = "lastview";
					else if (groupPosition == 2)
						type = "unsync";
					else if (groupPosition == 3)
						type = "recyle";

					intent.putExtra("type", type);
					intent.putExtra("id", category_ID);
					((TabGroupActivity) getParent()).startChildActivity(
							"notelist", intent);
					UserAction userAction = new UserAction("note.list", "",
							new Date());
					DataReporter.getInstance().reportData(false, userAction);
					// Both static fields get the same id, so other screens can read the current
					// category.
					Inote.selectCacheCategoryID = category_ID;
					Inote.selectCategoryID = category_ID;
					result = true;
				}

				return result;
			}
		};

		mOnChildClickListener = new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				boolean result = false;
				TabManagerActivity.isFirstExit = false;
				vPostion = mCategoryExpandableListView
						.getFirstVisiblePosition();
				CategoryLite category = null;
				Object obj = mAdapter.getChild(groupPosition, childPosition);
				if (obj == null) {
					return result;
				}
				category = (CategoryLite) obj;
				Intent intent = new Intent(getParent(), NoteListActivity.class);

				long category_ID = category.id;

				// Children are always real categories, so only the id picks the note list and the
				// type is empty.
				intent.putExtra("type", "");
				intent.putExtra("id", category_ID);
				((TabGroupActivity) getParent()).startChildActivity("notelist",
						intent);
				UserAction userAction = new UserAction("note.list", "",
						new Date());
				DataReporter.getInstance().reportData(false, userAction);
				Inote.selectCacheCategoryID = category_ID;
				Inote.selectCategoryID = category_ID;
				result = true;

				return result;
			}
		};

		mCategoryExpandableListView.setOnGroupClickListener(mOnGroupClickListener);
		mCategoryExpandableListView.setOnChildClickListener(mOnChildClickListener);
		// The activity itself builds the context menu, in onCreateContextMenu.
		mCategoryExpandableListView.setOnCreateContextMenuListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sdo.note.sync");
		intentFilter.addAction("REFRESH_CATEGORY_LIST");
		intentFilter.addAction("com.sdo.note.login");
		// Registered here and unregistered in onDestroy, so each creation is paired with one
		// unregister.
		registerReceiver(syncReceiver, intentFilter);
		reloadCategoriesList();
	}

	/**
	 * Scrolls back to the position saved by the last group or child click.
	 */
	public void requestListViewFocus() {
		mCategoryExpandableListView.requestFocusFromTouch();
		mCategoryExpandableListView.setSelection(vPostion);
	}

	private void initView() {
		// Hides the shared nav bar's sync button and turns the left action button into the
		// add-category button.
		findViewById(R.id.nav_sync_btn).setVisibility(View.GONE);
		mCategoryExpandableListView = (ExpandableListView) findViewById(R.id.category_list);
		mCategoryExpandableListView.setEmptyView(findViewById(R.id.load));

		ImageButton addCategoryBtn = (ImageButton) findViewById(R.id.action_left_btn);
		addCategoryBtn.setVisibility(View.VISIBLE);
		addCategoryBtn.setBackgroundResource(R.drawable.add_cata_selector);
		addCategoryBtn.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		invokeFragmentManagerNoteStateNotSaved();
	}

	/**
	 * Calls noteStateNotSaved() on the Activity's internal fragment manager
	 * (field "mFragments") via reflection.
	 */
	private void invokeFragmentManagerNoteStateNotSaved() {
		// The reflective call is skipped below API level 11.
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		try {
			Class cls = getClass();
			// Walks up the class chain to the class whose simple name is "Activity", because
			// mFragments is looked up as a declared field of that class.
			do {
				cls = cls.getSuperclass();
			} while (!"Activity".equals(cls.getSimpleName()));
			Field fragmentMgrField = cls.getDeclaredField("mFragments");
			fragmentMgrField.setAccessible(true);

			Object fragmentMgr = fragmentMgrField.get(this);
			cls = fragmentMgr.getClass();

			Method noteStateNotSavedMethod = cls
					.getDeclaredMethod("noteStateNotSaved");
			noteStateNotSavedMethod.invoke(fragmentMgr);
			Log.d("invokeFragmentManagerNoteStateNotSaved",
					"Successful call for noteStateNotSaved!!!");
		} catch (Exception ex) {
			// Any reflection failure is logged and not rethrown, so saving state goes on.
			Log.e("invokeFragmentManagerNoteStateNotSaved",
					"Exception on worka FM.noteStateNotSaved", ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(syncReceiver);
		getSupportLoaderManager().destroyLoader(QUERY_CODE);
	}

	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sync broadcasts reload only when the key extra is "s_category" or
			// "servie_note_10_count"; a missing key or any other key is ignored. Refresh and login
			// broadcasts always reload.
			if ("com.sdo.note.sync".equals(intent.getAction())) {
				String key = intent.getStringExtra("key");
				if (key != null) {
					if (key.equals("s_category")
							|| key.equals("servie_note_10_count")) {
						reloadCategoriesList();
					}
				}
			} else {
				reloadCategoriesList();
			}
		}
	};

	private static final int QUERY_CODE = 1;
	/**
	 * Sorting by accessLevel first puts every accessLevel 0 row ahead of the others. The shared
	 * header placement below relies on this order. note_count counts only non-deleted notes filed
	 * directly in each category by the category's own user.
	 */
	private static final String QUERY_SQL = "select _id, name, accessLevel, p_id, ndefault, "
			+ "(select count(_id) from notes where isDelete = 0 and cate_id = categories._id and uid = categories.uid) as note_count from categories where uid = ? and isDelete = 0 order by accessLevel, ndefault desc, name";

	/**
	 * Both flags are changed only on the UI thread, so no extra locking is needed.
	 */
	private boolean isLoading = false;
	private boolean reloadPending = false;

	public void reloadCategoriesList() {
		// A reload requested while a task is running is deferred and run once after it finishes.
		// The flag is set and cleared on the UI thread, in onPreExecute and onPostExecute.
		if (!isLoading) {
			new ParseCategoriesTask().execute();
		} else {
			reloadPending = true;
		}
	}

	private class ParseCategoriesTask extends
			AsyncTask<Void, Integer, Integer> {

		/**
		 * Filled in doInBackground and read in onPostExecute. If the query returns a null cursor,
		 * both stay null and are passed to the adapter as null.
		 */
		List<CategoryLite> newParentCategories = null;
		HashMap<Long, List<CategoryLite>> newPairCategories = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Only categories of the user from Inote.getUserID() are read, with the note_count
			// subquery worked out per row.
			Cursor data = MaiKuStorageV2
					.getInstance()
					.getReadOnlyDb()
					.rawQuery(
							QUERY_SQL,
							new String[] { Inote.getUserID() });
			if (data != null) {
				newParentCategories = new ArrayList<CategoryLite>();
				newPairCategories = new HashMap<Long, List<CategoryLite>>();

				CategoryLite parentCategory = null;
				// The four virtual groups get ids -6 to -3 and accessLevel 2, with counts taken
				// from storage helpers. Their order fixes the positions used by onGroupClick and
				// by the groupPos < 4 check in onCreateContextMenu.
				parentCategory = new CategoryLite(
						-6L,
						"\u5df2\u52a0\u661f\u6807", 2,
						MaiKuStorageV2.getNoteStarCount(), 0);
				newParentCategories.add(parentCategory);

				parentCategory = new CategoryLite(
						-5L,
						"\u6700\u8fd1\u67e5\u770b", 2,
						MaiKuStorageV2.getNoteLastViewTimeCount(), 0);
				newParentCategories.add(parentCategory);

				parentCategory = new CategoryLite(
						-4L,
						"\u672a\u540c\u6b65", 2,
						MaiKuStorageV2.getNoteCountBySyncStatus(), 0);
				newParentCategories.add(parentCategory);

				parentCategory = new CategoryLite(
						-3L,
						"\u56de\u6536\u7ad9", 2,
						MaiKuStorageV2.getNoteRecyleViewTimeCount(), 0);
				newParentCategories.add(parentCategory);

				// The private-notes header (id -2, accessLevel 3, zero count) always comes fifth,
				// just ahead of the accessLevel 0 rows that the query sorts first.
				parentCategory = new CategoryLite(
						-2L,
						"\u79c1\u4eba\u7b14\u8bb0", 3,
						0, 0);
				newParentCategories.add(parentCategory);

				// A closed cursor gives the headers plus a shared-notes header and no categories.
				if (data == null || data.isClosed()) {
					CategoryLite shareCategory = new CategoryLite(
							-1L,
							"\u5171\u4eab\u7b14\u8bb0", 3, 0, 0);
					newParentCategories.add(shareCategory);

				} else {

					boolean isAdded = true;
					// First pass: only rows with p_id 0 become groups. For example, top-level rows
					// with accessLevel 0, 0, 1 give: private header, row, row, shared header, row.
					while (data.moveToNext()) {
						long _id = data.getLong(data.getColumnIndexOrThrow("_id"));
						String name = data.getString(data
								.getColumnIndexOrThrow("name"));
						int accessLevel = data.getInt(data
								.getColumnIndexOrThrow("accessLevel"));
						int noteCount = data.getInt(data
								.getColumnIndexOrThrow("note_count"));
						long pid = data
								.getLong(data.getColumnIndexOrThrow("p_id"));
						int ndefault = data.getInt(data
								.getColumnIndexOrThrow("ndefault"));
						// the shared-notes header goes before the first non-private category
						if (isAdded && accessLevel != 0) {
							parentCategory = new CategoryLite(
									-1L,
									"\u5171\u4eab\u7b14\u8bb0",
									3, 0, 0);
							newParentCategories.add(parentCategory);
							isAdded = false;
						}
						if (pid == 0) {
							parentCategory = new CategoryLite(_id, name,
									accessLevel, noteCount, ndefault);
							newParentCategories.add(parentCategory);

						}
					}
					// When no row had a nonzero accessLevel, the empty cursor included, the shared
					// header goes last. Either way this branch adds exactly one shared header.
					if (isAdded) {
						parentCategory = new CategoryLite(
								-1L,
								"\u5171\u4eab\u7b14\u8bb0",
								3, 0, 0);
						newParentCategories.add(parentCategory);

					}

					// Rewinds the cursor so the second pass can read the same rows again, this
					// time for children.
					data.moveToPosition(-1);
					while (data.moveToNext()) {
						long _id = data.getLong(data.getColumnIndexOrThrow("_id"));
						String name = data.getString(data
								.getColumnIndexOrThrow("name"));
						int accessLevel = data.getInt(data
								.getColumnIndexOrThrow("accessLevel"));
						int noteCount = data.getInt(data
								.getColumnIndexOrThrow("note_count"));
						long pid = data
								.getLong(data.getColumnIndexOrThrow("p_id"));
						int ndefault = data.getInt(data
								.getColumnIndexOrThrow("ndefault"));

						if (pid != 0) {
							CategoryLite childCategory = new CategoryLite(_id,
									name, accessLevel, noteCount, ndefault);
							// Children are grouped by parent id in query order. A child whose
							// parent id matches no group is kept in the map but is never shown and
							// adds to no count.
							List<CategoryLite> childrenCategories = newPairCategories
									.get(pid);
							if (childrenCategories == null) {
								childrenCategories = new ArrayList<CategoryLite>();
								newPairCategories.put(pid, childrenCategories);
							}

							childrenCategories.add(childCategory);

						}
					}

					// The cursor is closed only after both passes, because the second pass needs
					// it rewound.
					data.close();

					// Adds each direct child's count into its group's count, one level deep. For
					// example, a parent with 3 notes and children with 2 and 5 shows 10.
					for (int i = 0; i < newParentCategories.size(); i++) {
						parentCategory = newParentCategories.get(i);
						List<CategoryLite> childrenCategories = newPairCategories
								.get(Long.valueOf(parentCategory.id));
						if (childrenCategories != null) {
							for (CategoryLite childCategory : childrenCategories) {
								parentCategory.noteCount += childCategory.noteCount;
							}
						}
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Runs on the UI thread. After the adapter swap the flag is cleared, and at most one
			// deferred reload follows, so three broadcasts during a load cause only one extra
			// load.
			mAdapter.updateCategories(newParentCategories, newPairCategories);
			isLoading = false;
			if (reloadPending) {
				reloadPending = false;
				reloadCategoriesList();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		MKDialog dialog = null;
		switch (id) {
		case DIALOG_DELETE:
			// The dialog is built with the parent's context. Its confirm button reads
			// currentSelectCategoryID when pressed, so it deletes whichever category the last
			// context menu was opened on.
			dialog = new MKAlertDialogBuilder(getParent())
					.setMessage(R.string.title_category_deleteTip)
					.setPositiveButton(R.string.submit,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UserAction userAction = new UserAction("note.delete",
											"", new Date());
									DataReporter.getInstance().reportData(false,
											userAction);
									MaiKuStorageV2.deleteCategoryById(
											currentSelectCategoryID, false);
									// A sync starts right after the local delete, and the reload
									// then shows the change.
									Inote.instance.startSyncByNormalAuto();
									reloadCategoriesList();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Inflates the layout again if the list field is still unset, before super restores view
	 * state.
	 */
	private void ensureList() {
		if (mCategoryExpandableListView == null) {
			setContentView(R.layout.categorylist);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		ensureList();
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns false without calling super, so this activity never finishes itself on
			// back.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view,
			ContextMenuInfo menuInfo) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		CategoryLite category = null;

		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			category = (CategoryLite) mAdapter.getGroup(groupPos);
			// The four virtual groups at positions 0 to 3 get no menu.
			if (groupPos < 4)
				return;
		} else if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == ExpandableListView
				.getPackedPositionType(info.packedPosition)) {
			int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			category = (CategoryLite) mAdapter.getChild(groupPosition, childPosition);
		}
		currentSelectCategoryID = category.id;

		// Only positive ids, meaning real categories, get a menu, so header rows get none.
		// Categories whose ndefault is nonzero get only the Add item.
		if (currentSelectCategoryID > 0) {
			conMenu.add(ContextMenu.FIRST, CategoryMenu.ADD_CATEGORY.ordinal(),
					CategoryMenu.ADD_CATEGORY.ordinal(),
					getString(R.string.title_note_category_add));
			if (category != null) {
				if (category.ndefault == 0) {
					conMenu.add(ContextMenu.FIRST,
							CategoryMenu.EDIT_CATEGORY.ordinal(),
							CategoryMenu.EDIT_CATEGORY.ordinal(),
							getString(R.string.title_category_edit));
					conMenu.add(ContextMenu.FIRST,
							CategoryMenu.DELETE_CATEGORY.ordinal(),
							CategoryMenu.DELETE_CATEGORY.ordinal(),
							getString(R.string.title_category_delete));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Add passes id 0 and false, Edit passes the selected id and true. False is returned for
		// every item.
		if (item.getItemId() == CategoryMenu.ADD_CATEGORY.ordinal()) {
			CategoryEditActivity.show(getParent(), 0, false);
		} else if (item.getItemId() == CategoryMenu.EDIT_CATEGORY.ordinal()) {
			CategoryEditActivity.show(getParent(),
					currentSelectCategoryID, true);
		} else if (item.getItemId() == CategoryMenu.DELETE_CATEGORY.ordinal()) {
			showDialog(DIALOG_DELETE);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the left action button is handled; it opens the editor the same way as the Add menu
		// item.
		switch (v.getId()) {
		case R.id.action_left_btn:
			CategoryEditActivity.show(getParent(), 0, false);
			break;
		}

	}

}
