package com.quararex.inote.qr;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.brareza.Zxing.api.CaptureActivity;
import com.brareza.Zxing.api.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.TabManagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** What the QR tests share: codes as a camera or a picture shows them, the scanner, the phone's gallery. */
final class Qr {
	private Qr() {
	}

	/** A QR code of this text, side pixels wide (with its quiet zone). */
	static BitMatrix code(String text, int side) {
		try {
			return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The main screen's "+" fan, then its scan button; the system then makes the preview surface.
	 * The scanner's shine line moves up and down for as long as it is open; view animations now run
	 * as on a device, with the drawing (Robolectric's own runner plays them all at once, forever).
	 */
	static CaptureActivity openScanner(TabManagerActivity main) {
		ShadowView.setUseRealViewAnimations(true);
		AppRunner.click(main, R.id.tab_new_container);
		AppRunner.click(main, R.id.zxing_btn);
		CaptureActivity scanner = AppRunner.follow(CaptureActivity.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return scanner;
	}

	/** Android closes the scanner that finished: paused, stopped, destroyed. */
	static void close(CaptureActivity scanner) {
		AppRunner.controller(scanner).pause().stop().destroy();
	}

	/** The camera the scanner opened. */
	static Camera camera() {
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		if (camera == null) {
			throw new AssertionError("the scanner has no camera open");
		}
		return camera;
	}

	/**
	 * The camera delivers a preview frame (NV21, of its preview size) that shows this code in the
	 * middle, or an empty white wall for null. Waits until the scanner is done with the frame:
	 * it finished, or it asked for the next frame.
	 */
	static void frame(final CaptureActivity scanner, BitMatrix code) {
		Camera.Size size = camera().getParameters().getPreviewSize();
		final ShadowCamera camera = shadowOf(camera());
		final Object asked = ReflectionHelpers.getField(camera, "previewCallback");
		camera.invokePreviewCallback(nv21(code, size.width, size.height));
		AppRunner.waitUntil("the scanner to take the frame", () -> scanner.isFinishing()
				|| ReflectionHelpers.getField(camera, "previewCallback") != asked);
	}

	/** Luminance plane (white, the code's modules black) then the interleaved colour plane (grey). */
	private static byte[] nv21(BitMatrix code, int width, int height) {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 235);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		if (code != null) {
			int left = (width - code.getWidth()) / 2;
			int top = (height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						frame[(top + y) * width + left + x] = 16;
					}
				}
			}
		}
		return frame;
	}

	/** A photo in the phone's picture folder showing this code (or nothing, for null). */
	static File photo(String name, BitMatrix code) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(250, 248, 240));
		if (code != null) {
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						b.setPixel(60 + x, 20 + y, Color.rgb(20, 20, 30));
					}
				}
			}
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/**
	 * The phone's picture library (the media store the gallery app picks from): a table of the
	 * picture files. Gives the content Uri of the file's row, which the gallery hands back.
	 */
	static Uri inGallery(File file) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		row.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		return AppRunner.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/** Registers the media store for this test's application. */
	static void mediaStore() {
		Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY);
	}

	/** The media store's images table, in an SQLite database of its own. */
	public static class MediaStoreImages extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, _data text, orientation integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("images", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/** The notes tab's titles, once it lists this one. */
	static List<String> notesTabLists(TabManagerActivity main, final String title) {
		AppRunner.click(main, R.id.tab_notes);
		final StickyListHeadersListView list = (StickyListHeadersListView) AppRunner.currentTab(main)
				.findViewById(R.id.note_list);
		final List<String> titles = new ArrayList<String>();
		AppRunner.waitUntil("the notes tab to list " + title, () -> {
			titles.clear();
			ListView rows = list.getWrappedList();
			if (((CursorAdapter) list.getAdapter()).getCursor() == null) {
				return false;
			}
			for (int i = 0; i < rows.getCount(); i++) {
				Object row = rows.getItemAtPosition(i);
				if (row instanceof Cursor) {
					titles.add(((Cursor) row).getString(((Cursor) row).getColumnIndexOrThrow("title")));
				}
			}
			return titles.contains(title);
		});
		return titles;
	}
}
