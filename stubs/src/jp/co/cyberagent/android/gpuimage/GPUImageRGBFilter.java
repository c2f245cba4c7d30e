/*
 * Stand-in for GPUImage's RGB filter: each channel is multiplied by its factor, on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageRGBFilter extends GPUImageFilter {
	private final float mRed;
	private final float mGreen;
	private final float mBlue;

	public GPUImageRGBFilter(float red, float green, float blue) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
	}

	@Override
	int filterPixel(int argb) {
		return rgb(argb, Color.red(argb) * mRed, Color.green(argb) * mGreen, Color.blue(argb) * mBlue);
	}
}
