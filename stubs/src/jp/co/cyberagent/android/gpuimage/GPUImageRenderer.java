/*
 * Stand-in for GPUImage's renderer (the OpenGL surface side, not rebuilt here): it only reports
 * the frame size, which is known from the start, so nobody waits on mSurfaceChangedWaiter.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRenderer {
	public final Object mSurfaceChangedWaiter = new Object();

	private final int mFrameWidth;
	private final int mFrameHeight;

	GPUImageRenderer(int width, int height) {
		mFrameWidth = width;
		mFrameHeight = height;
	}

	public int getFrameWidth() {
		return mFrameWidth;
	}

	int getFrameHeight() {
		return mFrameHeight;
	}
}
