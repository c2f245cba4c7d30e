/*
 * Stand-in for GPUImage's GPUImage (an OpenGL ES 2.0 image renderer, not rebuilt here). It keeps
 * the members this app calls and applies the chosen filter to the bitmap on the CPU. The output
 * size is the screen size, the size of the surface the real renderer draws into.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class GPUImage {

	public enum ScaleType {
		CENTER_INSIDE, CENTER_CROP
	}

	private final GPUImageRenderer mRenderer;
	private GPUImageFilter mFilter = new GPUImageFilter();
	private Bitmap mImage;

	public GPUImage(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mRenderer = new GPUImageRenderer(dm.widthPixels, dm.heightPixels);
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	/**
	 * A new bitmap: the image with the filter applied. Null before an image is set.
	 */
	public Bitmap getBitmapWithFilterApplied() {
		return mImage == null ? null : mFilter.apply(mImage);
	}

	public Bitmap getBitmapWithFilterAppliedNoThread() {
		return getBitmapWithFilterApplied();
	}

	public GPUImageRenderer getGPUImageRenderer() {
		return mRenderer;
	}

	public int getOutputWidth() {
		return mRenderer.getFrameWidth();
	}

	public int getOutputHeight() {
		return mRenderer.getFrameHeight();
	}

	public ScaleType getScaleType() {
		return ScaleType.CENTER_CROP;
	}
}
