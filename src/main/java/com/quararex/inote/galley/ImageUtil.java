package com.quararex.inote.galley;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Media store look-ups and bitmap helpers for the image viewer.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";

	/**
	 * The file of a media store image, or null when there is no such row.
	 */
	public static File queryImageFile(Context context, long mediaId) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA }, MediaStore.Images.ImageColumns._ID + "=?",
				new String[] { String.valueOf(mediaId) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				return new File(cursor.getString(0));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Every image of the media store, newest first. Column 0 is the file path.
	 */
	public static Cursor queryThumbnails(Context context) {
		return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null,
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
	}

	/**
	 * The images of one bucket (folder). Columns: 0 id, 1 path, 2 bucket id, 3 orientation.
	 */
	public static Cursor queryImagesByBucketId(Context context, long bucketId) {
		return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.ORIENTATION },
				MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[] { String.valueOf(bucketId) },
				MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
	}

	/**
	 * The power of two to sample the bounds in options by, so that the picture has at most
	 * maxNumPixels pixels (-1: no limit) and, where given, its shorter side stays at least
	 * minSideLength.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumPixels) {
		long w = options.outWidth;
		long h = options.outHeight;
		int sample = 1;
		while (maxNumPixels > 0 && (w / sample) * (h / sample) > maxNumPixels
				&& (minSideLength <= 0 || Math.min(w, h) / (sample * 2) >= minSideLength)) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * A copy turned by degrees; the source is recycled when a copy was made.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees % 360 == 0 || b == null) {
			return b;
		}
		Matrix m = new Matrix();
		m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
		Bitmap turned = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		if (turned != b) {
			b.recycle();
		}
		return turned;
	}

	/**
	 * Writes the picture (the bitmap as JPEG at quality, or else the given JPEG bytes) to
	 * directory/filename and adds it to the media store. degree[0] is stored as its orientation.
	 * Returns the new row's URI, or null when writing failed.
	 */
	public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location, String directory,
			String filename, Bitmap source, byte[] jpegData, int[] degree, int quality) {
		File file = new File(directory, filename);
		OutputStream out = null;
		try {
			new File(directory).mkdirs();
			out = new FileOutputStream(file);
			if (source != null) {
				source.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} else {
				out.write(jpegData);
			}
		} catch (Exception e) {
			Log.e(TAG, "addImage", e);
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree == null || degree.length == 0 ? 0 : degree[0]);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		if (location != null) {
			values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
		}
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
