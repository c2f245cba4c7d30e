/*
 * Custom View whose drawing pass hands off to a helper that sets its shared anti-aliased Paint to
 * red. All three constructors funnel into one setup routine that creates that Paint.
 */
package com.quararex.inote.activity.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class AutoFocusView extends View {

	private Paint paint;
	private List<Camera.Area> mAreas;

	public AutoFocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AutoFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoFocusView(Context context) {
		super(context);
		init();
	}

	/**
	 * Runs from every constructor, so paint is non-null before onDraw reaches onAutoFocus.
	 */
	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		onAutoFocus(canvas);
	}

	private void onAutoFocus(Canvas canvas) {
		paint.setColor(Color.RED);
	}

}
