package com.quararex.inote.activity.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quararex.inote.activity.camera.gallery.IImage;
import com.quararex.inote.galley.ImageUtil;

import java.io.File;

/**
 * Decodes photo files sampled down to a size budget.
 */
public class CameraUtil {

	/**
	 * Decodes path with at most maxPixels pixels (sampled by a power of two). hd keeps ARGB_8888,
	 * otherwise RGB_565. Null when the file can't be decoded.
	 */
	public static Bitmap decodeBitmap(String path, int maxPixels, boolean hd) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		int sample = ImageUtil.computeSampleSize(o, IImage.UNCONSTRAINED, maxPixels);
		return decode(path, sample, hd ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	}

	/**
	 * A copy of src scaled to width, keeping its aspect ratio.
	 */
	public static Bitmap decodeBitmapToWidth(Bitmap src, int width) {
		if (src == null || src.isRecycled() || src.getWidth() <= 0 || width <= 0) {
			return null;
		}
		int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * A thumbnail of f: halved while both sides stay at least reqSize. Null when it can't be
	 * decoded.
	 */
	public static Bitmap decodeFile(File f, int reqSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int w = o.outWidth;
		int h = o.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}
		int sample = 1;
		while (w / (sample * 2) >= reqSize && h / (sample * 2) >= reqSize) {
			sample *= 2;
		}
		return decode(f.getPath(), sample, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Out of memory, the sample size is doubled once more.
	 */
	private static Bitmap decode(String path, int sample, Bitmap.Config config) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		o.inPreferredConfig = config;
		try {
			return BitmapFactory.decodeFile(path, o);
		} catch (OutOfMemoryError e) {
			o.inSampleSize = sample * 2;
			return BitmapFactory.decodeFile(path, o);
		}
	}
}
