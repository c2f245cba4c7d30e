package com.quararex.inote.galley;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quararex.inote.activity.camera.ImageViewTouchBase;

/**
 * The viewer's zoomable image. With trackball scrolling on, the trackball pans a zoomed picture.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	// pixels moved per trackball unit
	private static final float TRACKBALL_STEP = 50f;

	private boolean mEnableTrackballScroll;

	public ImageViewTouch(Context context) {
		super(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableTrackballScroll(boolean enable) {
		mEnableTrackballScroll = enable;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (mEnableTrackballScroll && getScale() > getMixZoom()) {
			postTranslateCenter(-event.getX() * TRACKBALL_STEP, -event.getY() * TRACKBALL_STEP);
			return true;
		}
		return super.onTrackballEvent(event);
	}
}
