package com.quararex.inote.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;
import com.quararex.inote.widgets.MkWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The note screens as a user works them, and the notes a user wrote earlier. */
public final class Notes {
	private Notes() {
	}

	/** A note that came in the default notebook; with a rid it is one the server holds. */
	static Note note(String title, String content, String rid) {
		Note note = AppRunner.writtenNote(title, content, "", MaiKuStorageV2.getDefaultCategory().get_ID(), rid);
		synced();
		return note;
	}

	/** What a sync announces when it ends: open lists read the notes again. */
	static void synced() {
		AppRunner.app().sendBroadcast(new Intent("com.sdo.note.sync").putExtra("key", "servie_end"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of a plain list whose first text is this one, once the list shows it. */
	static void tapRow(final ListView list, final String first) {
		AppRunner.waitUntil("the row " + first, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return row(list, first) >= 0;
			}
		});
		int position = row(list, first);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int row(ListView list, String first) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			List<String> texts = AppRunner.texts(list.getAdapter().getView(i, null, list));
			if (!texts.isEmpty() && texts.get(0).equals(first)) {
				return i;
			}
		}
		return -1;
	}

	/** The note's row as stored now (isDelete 2 too). */
	static Note stored(Note note) {
		return MaiKuStorageV2.getNoteBy_ID(note.get_ID());
	}

	/** Taps the notes tab and gives its list. */
	static NoteListActivity notesTab(TabManagerActivity main) {
		AppRunner.click(main, R.id.tab_notes);
		return (NoteListActivity) AppRunner.currentTab(main);
	}

	/** Taps a group or notebook of the notebooks tab and gives the note list it opens. */
	static NoteListActivity group(TabManagerActivity main, int position) {
		AppRunner.click(main, R.id.tab_categories);
		ActivityGroup tab = (ActivityGroup) main.getLocalActivityManager().getCurrentActivity();
		Activity notebooks = tab.getLocalActivityManager().getActivity("categorylist");
		final ExpandableListView list = (ExpandableListView) notebooks.findViewById(R.id.category_list);
		AppRunner.waitUntil("the notebooks", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getExpandableListAdapter().getGroupCount() > 4;
			}
		});
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		return (NoteListActivity) AppRunner.currentTab(main);
	}

	static ListView rows(Activity list) {
		return ((StickyListHeadersListView) list.findViewById(R.id.note_list)).getWrappedList();
	}

	/** The titles a note list shows, once its query has run with these first ones. */
	static List<String> titles(Activity list, String... first) {
		final ListView rows = rows(list);
		final StickyListHeadersListView sticky = (StickyListHeadersListView) list.findViewById(R.id.note_list);
		final List<String> shown = new ArrayList<String>();
		final List<String> expected = java.util.Arrays.asList(first);
		AppRunner.waitUntil("the list to show " + expected, new BooleanSupplier() {
			public boolean getAsBoolean() {
				// a reload still running would change the rows under the user's finger
				if (((CursorAdapter) sticky.getAdapter()).getCursor() == null
						|| list instanceof FragmentActivity
								&& ((FragmentActivity) list).getSupportLoaderManager().hasRunningLoaders()) {
					return false;
				}
				shown.clear();
				for (int i = 0; i < rows.getCount(); i++) {
					Cursor row = (Cursor) rows.getItemAtPosition(i);
					shown.add(row.getString(row.getColumnIndexOrThrow("title")));
				}
				return shown.size() >= expected.size() && shown.subList(0, expected.size()).equals(expected);
			}
		});
		return shown;
	}

	/** The row of this title, once the list shows it. */
	static int position(final Activity list, final String title) {
		AppRunner.waitUntil("the list to show " + title, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return titles(list).contains(title);
			}
		});
		return titles(list).indexOf(title);
	}

	/** Waits for the list to stop showing this title. */
	static void gone(final Activity list, final String title) {
		AppRunner.waitUntil("the list to drop " + title, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !titles(list).contains(title);
			}
		});
	}

	/** Taps a note's row. */
	static void tap(Activity list, String title) {
		ListView rows = rows(list);
		int position = position(list, title);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position,
				rows.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a note's row and picks this entry of its menu, as the framework hands them over. */
	static void longPress(Activity list, String title, String entry) {
		ListView rows = rows(list);
		int position = position(list, title);
		View row = rows.getAdapter().getView(position, null, rows);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, rows,
				new android.widget.AdapterView.AdapterContextMenuInfo(row, position, rows.getItemIdAtPosition(position)));
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			entries.add(menu.getItem(i).getTitle().toString());
			if (entry.equals(menu.getItem(i).getTitle().toString())) {
				list.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + entries);
	}

	/** Opens a note from its list and waits for the viewer to show it. */
	static NoteViewActivity open(Activity list, String title) {
		tap(list, title);
		NoteViewActivity viewer = AppRunner.follow(NoteViewActivity.class);
		return viewer;
	}

	static MkWebView page(NoteViewActivity viewer) {
		return (MkWebView) ((ViewGroup) viewer.findViewById(R.id.note_content_container)).getChildAt(0);
	}

	/** Waits for the web view to show a page that holds this text, and gives the page. */
	static String shows(final MkWebView page, final String text) {
		AppRunner.waitUntil("the page to show " + text, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null
						&& shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text);
			}
		});
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** Calls the editor page's bridge ("getCursorTextView") as editinote.js does. */
	static void script(NoteEditActivity editor, String method, Object... args) {
		Object bridge = shadowOf((MkWebView) editor.findViewById(R.id.editWebview)).getJavascriptInterface("getCursorTextView");
		try {
			for (Method m : bridge.getClass().getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					m.invoke(bridge, args);
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("the bridge has no " + method);
	}

	/** Types a body in the editor page, then saves as the save button and the page's script do. */
	static void write(NoteEditActivity editor, String html) {
		script(editor, "setCursorTextViewContent", html);
		script(editor, "addMaiuContent");
	}

	public static void save(NoteEditActivity editor, String html) {
		AppRunner.click(editor, R.id.btnNoteSubmit);
		MkWebView page = (MkWebView) editor.findViewById(R.id.editWebview);
		if (!"javascript:saveContent()".equals(shadowOf(page).getLastLoadedUrl())) {
			throw new AssertionError("save did not ask the page for its content");
		}
		script(editor, "setCursorTextViewContent", html);
		script(editor, "saveMaiuContent");
	}
}
