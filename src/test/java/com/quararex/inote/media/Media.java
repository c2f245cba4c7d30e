package com.quararex.inote.media;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;

import java.io.File;
import java.io.FileOutputStream;

/** What the media tests share: a new note's editor, a finger on a view, pictures and screens. */
final class Media {
	private Media() {
	}

	/** The main screen's "+" fan, then one of its buttons: the editor it opens. */
	static NoteEditActivity newNote(TabManagerActivity main, int fanButton) {
		AppRunner.click(main, R.id.tab_new_container);
		AppRunner.click(main, fanButton);
		return AppRunner.follow(NoteEditActivity.class);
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
