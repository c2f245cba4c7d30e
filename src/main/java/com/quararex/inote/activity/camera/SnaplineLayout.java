package com.quararex.inote.activity.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * this layout is used for draw framing indicator lines following the
 * three division rule (rule of thirds).
 * 
 */
public class SnaplineLayout extends View {

	/**
	 * Paint is built in init(), which every constructor calls, so it is never null when onDraw
	 * runs.
	 */
	private Paint mPaint;

	/**
	 * @param context
	 *            the context of this object live in
	 * @param attrs
	 *            the attrs of this view
	 * @param defStyle
	 *            the style of this object draw
	 */
	public SnaplineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SnaplineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnaplineLayout(Context context) {
		super(context);
		init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		// draw two vertical lines
		canvas.drawLine(width / 3, 0, width / 3, height, mPaint);
		// Multiplying before dividing keeps 2/3 from truncating to 0; with width 1000 the lines
		// fall at x = 333 and x = 666.
		canvas.drawLine(width * 2 / 3, 0, width * 2 / 3, height, mPaint);
		// draw two horizontal lines
		canvas.drawLine(0, height / 3, width, height / 3, mPaint);
		canvas.drawLine(0, height * 2 / 3, width, height * 2 / 3, mPaint);
	}

	/**
	 * init the object ,like the paint
	 */
	private void init() {
		// semi-transparent white
		mPaint = new Paint();
		// ARGB value: alpha 0x66 is 102 of 255, about 40% opacity.
		mPaint.setColor(0x66ffffff);
	}

}
