package com.quararex.inote.activity.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a RotateBitmap fitted into the view, with the user's zoom and pan kept apart from the fit.
 * A scale of 1 is the fitted size. A bitmap that is replaced or cleared goes to the recycler.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Takes a bitmap the view no longer shows.
	 */
	public interface Recycler {
		public void recycle(Bitmap b);
	}

	private static final float MIN_ZOOM = 1f;
	private static final float ZOOM_FACTOR = 4f;

	// fits the turned bitmap into the view
	private final Matrix mBaseMatrix = new Matrix();
	// the user's zoom and pan, applied after the fit
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	private RotateBitmap mBitmapDisplayed;
	private Recycler mRecycler;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		mRecycler = recycler;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit needs the view size, so a bitmap set before the first layout is fitted here.
		updateBaseMatrix();
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Shows the bitmap turned by its rotation. resetSupp drops the zoom and pan.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		Bitmap old = mBitmapDisplayed == null ? null : mBitmapDisplayed.getBitmap();
		Bitmap now = bitmap == null ? null : bitmap.getBitmap();
		super.setImageBitmap(now);
		mBitmapDisplayed = now == null ? null : bitmap;
		if (old != null && old != now && mRecycler != null) {
			mRecycler.recycle(old);
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		updateBaseMatrix();
		setImageMatrix(getImageViewMatrix());
	}

	public void clear() {
		setImageRotateBitmapResetBase(null, true);
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		float w = getWidth();
		float h = getHeight();
		if (mBitmapDisplayed == null || w <= 0 || h <= 0) {
			return;
		}
		float bw = mBitmapDisplayed.getWidth();
		float bh = mBitmapDisplayed.getHeight();
		float scale = Math.min(w / bw, h / bh);
		mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((w - bw * scale) / 2f, (h - bh * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Four times the fitted size, or four times the picture's own pixel size when that is larger.
	 */
	public float getMaxZoom() {
		if (mBitmapDisplayed == null || getWidth() <= 0 || getHeight() <= 0) {
			return ZOOM_FACTOR;
		}
		float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
		float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
		return Math.max(1f, Math.max(fw, fh)) * ZOOM_FACTOR;
	}

	/**
	 * The smallest scale: the fitted size.
	 */
	public float getMixZoom() {
		return MIN_ZOOM;
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(getMixZoom(), Math.min(scale, getMaxZoom()));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Brings the point (x, y) of the view to its centre and zooms there.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mSuppMatrix.postTranslate(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	public void postTranslateCenter(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * A picture smaller than the view is centred on that axis; a larger one may not leave a gap at
	 * either edge.
	 */
	protected void center() {
		if (mBitmapDisplayed == null) {
			return;
		}
		Bitmap b = mBitmapDisplayed.getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
		getImageViewMatrix().mapRect(rect);
		mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
