/*
 * Stand-in for GPUImage's Sobel edge detection: the 3x3 Sobel gradient of the luminance, on the
 * CPU. Edges come out light on a dark picture; pixels beyond the border repeat the border.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageSobelEdgeDetection extends GPUImageFilter {

	@Override
	Bitmap apply(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		float[] lum = new float[w * h];
		for (int i = 0; i < pixels.length; i++) {
			lum[i] = luminance(pixels[i]);
		}
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float tl = at(lum, w, h, x - 1, y - 1), t = at(lum, w, h, x, y - 1), tr = at(lum, w, h, x + 1, y - 1);
				float l = at(lum, w, h, x - 1, y), r = at(lum, w, h, x + 1, y);
				float bl = at(lum, w, h, x - 1, y + 1), b = at(lum, w, h, x, y + 1), br = at(lum, w, h, x + 1, y + 1);
				float gx = (tr + 2 * r + br) - (tl + 2 * l + bl);
				float gy = (bl + 2 * b + br) - (tl + 2 * t + tr);
				float m = (float) Math.sqrt(gx * gx + gy * gy);
				out[y * w + x] = rgb(pixels[y * w + x], m, m, m);
			}
		}
		return toBitmap(out, w, h);
	}

	private static float at(float[] lum, int w, int h, int x, int y) {
		x = Math.max(0, Math.min(w - 1, x));
		y = Math.max(0, Math.min(h - 1, y));
		return lum[y * w + x];
	}
}
