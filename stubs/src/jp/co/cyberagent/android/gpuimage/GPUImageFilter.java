/*
 * Stand-in for GPUImage's base filter (a shader in the real library): it leaves the picture as it
 * is. The subclasses here change each pixel on the CPU instead of on the GPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageFilter {

	public GPUImageFilter() {
	}

	/**
	 * A new ARGB_8888 bitmap with filterPixel applied to every pixel of src.
	 */
	Bitmap apply(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = filterPixel(pixels[i]);
		}
		return toBitmap(pixels, w, h);
	}

	int filterPixel(int argb) {
		return argb;
	}

	static Bitmap toBitmap(int[] pixels, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * The pixel with the alpha of argb and the given channels, each clamped to 0..255.
	 */
	static int rgb(int argb, float r, float g, float b) {
		return Color.argb(Color.alpha(argb), clamp(r), clamp(g), clamp(b));
	}

	static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}

	static float luminance(int argb) {
		return 0.299f * Color.red(argb) + 0.587f * Color.green(argb) + 0.114f * Color.blue(argb);
	}
}
