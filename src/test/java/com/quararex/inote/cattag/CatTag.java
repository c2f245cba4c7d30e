package com.quararex.inote.cattag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The notebooks and tags screens as a user works them: rows as the lists draw them, taps and long
 * presses on them, and the notebooks, notes and tags a user made earlier.
 */
public final class CatTag {
	private CatTag() {
	}

	/** A notebook made earlier (private at access level 0, shared at 1), under parent when not 0. */
	static Category notebook(String name, int accessLevel, long parent) {
		Category category = new Category();
		category.setName(name);
		category.setAccessLevel(accessLevel);
		category.setDefault(0);
		category.set_pid(parent);
		category.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
		return MaiKuStorageV2.addCategory(category);
	}

	/** A note written earlier in this notebook, with these comma-separated tags. */
	static Note note(String title, Category category, String tags) {
		return AppRunner.writtenNote(title, title, tags, category.get_ID(), null);
	}

	static void tags(String... names) {
		for (String name : names) {
			MaiKuStorageV2.addTag(new Tag(name));
		}
	}

	/** A value of a note's row, as stored now. */
	static String noteColumn(Note note, String column) {
		Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb()
				.rawQuery("select " + column + " from notes where _id = ?", new String[] { "" + note.get_ID() });
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/** Taps the notebooks tab and waits for its list. */
	public static CategoryListActivity notebooksTab(TabManagerActivity main) {
		AppRunner.click(main, R.id.tab_categories);
		final CategoryListActivity list = (CategoryListActivity) AppRunner.currentTab(main);
		AppRunner.waitUntil("the notebooks", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return notebookList(list).getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		return list;
	}

	public static ExpandableListView notebookList(Activity list) {
		return (ExpandableListView) list.findViewById(R.id.category_list);
	}

	/** The texts of a row view. */
	static String text(View row) {
		return String.join(" ", AppRunner.texts(row));
	}

	/** The notebook list's rows as it draws them (groups, each followed by its shown children). */
	public static List<String> rows(ExpandableListView list) {
		List<String> rows = new ArrayList<String>();
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			rows.add(text(list.getAdapter().getView(position, null, list)));
		}
		return rows;
	}

	/** The rows of a plain list or spinner as it draws them. */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			rows.add(text(adapter.getView(position, null, list)));
		}
		return rows;
	}

	/** The position of the first row whose texts begin with this one. */
	static int position(AdapterView<?> list, String first) {
		List<String> rows = list instanceof ExpandableListView ? rows((ExpandableListView) list) : rows(list);
		for (int position = 0; position < rows.size(); position++) {
			if (rows.get(position).equals(first) || rows.get(position).startsWith(first + " ")) {
				return position;
			}
		}
		throw new AssertionError("no row " + first + " in " + rows);
	}

	/** Taps the row that shows this text first. */
	static void tap(AdapterView<?> list, String first) {
		int position = position(list, first);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a notebook row and picks this entry of its menu. */
	static void longPress(Activity screen, ExpandableListView list, String row, String entry) {
		int position = position(list, row);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		long packed = list.getExpandableListPosition(position);
		View view = list.getAdapter().getView(position, null, list);
		ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
				view, packed, adapter.getGroupId(ExpandableListView.getPackedPositionGroup(packed)));
		// what the framework does on a long press: the screen fills the menu, then gets the entry
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			if (entry.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in the menu of " + row);
	}
}
