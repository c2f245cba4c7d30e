/*
 * Stand-in for GPUImage's sepia filter: the usual sepia tone colour matrix, on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageSepiaFilter extends GPUImageFilter {

	@Override
	int filterPixel(int argb) {
		int r = Color.red(argb);
		int g = Color.green(argb);
		int b = Color.blue(argb);
		return rgb(argb, 0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b,
				0.272f * r + 0.534f * g + 0.131f * b);
	}
}
