/*
 * Draws the viewfinder over the camera preview from CameraManager's framing rectangle. Four filled
 * bands cover everything outside the rectangle, then a 4-pixel outline marks it; drawViewfinder
 * only asks for a redraw.
 */
package com.brareza.Zxing.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brareza.Zxing.api.camera.CameraManager;
import com.quararex.inote.R;

/** Darkens the preview outside the framing rectangle and outlines the rectangle. */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint();
	private final int maskColor;
	private final int frameColor;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		// Until CameraManager.init has run there is no rectangle, so nothing is drawn.
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(maskColor);
		// The top and bottom bands span the full width, while the side bands cover only the
		// rectangle's height, so no area is painted twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(frameColor);
		canvas.drawRect(frame, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
