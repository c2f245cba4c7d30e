package com.quararex.inote.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.AttachListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IOUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** What the media tests share: notes with attachments, a finger on a view, pictures and screens. */
final class Media {
	private Media() {
	}

	/** A note written earlier in the default notebook, with these files (under maiku/temp) attached. */
	static Note note(String title, File... files) {
		Note note = AppRunner.writtenNote(title, title, "", MaiKuStorageV2.getDefaultCategory().get_ID(), null);
		for (File file : files) {
			IOUtil.addFileToAttachFileList(note, file, 0);
		}
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		// what a sync announces when it ends: the open lists read the notes again
		AppRunner.app().sendBroadcast(new Intent("com.sdo.note.sync").putExtra("key", "servie_end"));
		shadowOf(Looper.getMainLooper()).idle();
		return note;
	}

	/** A file under maiku/temp, where a note's own attachments are kept until a sync moves them. */
	static File temp(String name) {
		return IOUtil.getExternalFile("maiku/temp/" + name);
	}

	/** A file of these bytes. */
	static File file(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	/** The notes tab, a tap on the note's row, and its screen's attachment button: the list it opens. */
	static AttachListActivity attachments(TabManagerActivity main, String title) {
		NoteViewActivity viewer = viewer(main, title);
		AppRunner.click(viewer, R.id.attach_btn);
		return list();
	}

	/** The attachment list that was asked for, once it has read the attachments. */
	static AttachListActivity list() {
		final AttachListActivity list = AppRunner.follow(AttachListActivity.class);
		AppRunner.waitUntil("the attachments", () -> list.getListView().getAdapter() != null);
		return list;
	}

	/** The notes tab and a tap on the note's row: its screen, once it has read the note. */
	static NoteViewActivity viewer(TabManagerActivity main, final String title) {
		AppRunner.click(main, R.id.tab_notes);
		Activity notes = AppRunner.currentTab(main);
		final ListView rows = ((StickyListHeadersListView) notes.findViewById(R.id.note_list)).getWrappedList();
		final int[] position = { -1 };
		AppRunner.waitUntil("the note " + title + " in the list", () -> {
			for (int i = 0; i < rows.getCount(); i++) {
				Cursor row = (Cursor) rows.getItemAtPosition(i);
				if (row != null && title.equals(row.getString(row.getColumnIndexOrThrow("title")))) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		rows.performItemClick(rows.getAdapter().getView(position[0], null, rows), position[0],
				rows.getItemIdAtPosition(position[0]));
		NoteViewActivity viewer = AppRunner.follow(NoteViewActivity.class);
		// the screen shows the count of the attachments once it has read the note
		AppRunner.waitUntil("the note on its screen", () -> viewer.findViewById(R.id.attach_btn_label).isShown());
		return viewer;
	}

	/** The row of the attachment of this name. */
	static int row(AttachListActivity list, String name) {
		Adapter adapter = list.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(((AttachFile) adapter.getItem(i)).getFileName())) {
				return i;
			}
		}
		throw new AssertionError("no attachment " + name);
	}

	/** Taps the attachment of this name. */
	static void tap(AttachListActivity list, String name) {
		ListView rows = list.getListView();
		int position = row(list, name);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the attachment of this name and picks this entry of its menu. */
	static void longPress(AttachListActivity list, String name, int entry) {
		ListView rows = list.getListView();
		int position = row(list, name);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, rows,
				new AdapterView.AdapterContextMenuInfo(rows.getAdapter().getView(position, null, rows), position, position));
		String text = list.getString(entry);
		for (int i = 0; i < menu.size(); i++) {
			if (text.equals(menu.getItem(i).getTitle().toString())) {
				list.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in the menu of " + name);
	}

	/** The note made last: the one a new note's editor works on. */
	static long newestNoteId() {
		Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb().rawQuery("select max(_id) from notes", null);
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	static void stroke(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
	}

	/** The screen as the user sees it (its views draw themselves). */
	static Bitmap screen(Activity activity) {
		return draw(activity.getWindow().getDecorView());
	}

	/** What a view shows. */
	static Bitmap draw(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/** A picture file of one colour with a black left half, as a camera or another app leaves it. */
	static File picture(File file, int width, int height, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		for (int x = 0; x < width / 2; x++) {
			for (int y = 0; y < height; y++) {
				b.setPixel(x, y, Color.BLACK);
			}
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** How many pixels of b are within 40 of color on each channel. */
	static int count(Bitmap b, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (near(b.getPixel(x, y), color)) {
					n++;
				}
			}
		}
		return n;
	}

	/** How many columns of b hold a pixel near color: the width of what is drawn in it. */
	static int width(Bitmap b, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (near(b.getPixel(x, y), color)) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) <= 40 && Math.abs(Color.green(a) - Color.green(b)) <= 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= 40;
	}
}
