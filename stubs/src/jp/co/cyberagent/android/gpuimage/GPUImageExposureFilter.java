/*
 * Stand-in for GPUImage's exposure filter: each channel is multiplied by 2 to the power of the
 * exposure, on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

public class GPUImageExposureFilter extends GPUImageFilter {
	private final float mFactor;

	public GPUImageExposureFilter(float exposure) {
		mFactor = (float) Math.pow(2, exposure);
	}

	@Override
	int filterPixel(int argb) {
		return rgb(argb, Color.red(argb) * mFactor, Color.green(argb) * mFactor, Color.blue(argb) * mFactor);
	}
}
