/*
 * A ScrollView that takes a touch gesture away from its children once the gesture moves sideways
 * past the touch slop, and leaves the gesture with the children once it moves vertically. A down
 * event records the start point. Move events settle the direction once and latch it in
 * mTouchState. Up and cancel events reset the state for the next gesture.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class GridScrollView extends ScrollView {
	
	public GridScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public GridScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public GridScrollView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The system touch slop in pixels for this display; movement smaller than this does not
		// count as a scroll.
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	private final static int TOUCH_STATE_REST = 0;
	private final static int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	private final static int TOUCH_STATE_VERTICAL_SCROLLING = -1;
	
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		boolean intercept=false;
		switch (action) {
		// Once a direction is latched, later moves are answered from the state without measuring
		// again.
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
				intercept=true;
				break;
			} else if (mTouchState == TOUCH_STATE_VERTICAL_SCROLLING) {
				intercept=false;
				break;
			}
			final float x = ev.getX();
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			boolean xMoved = xDiff > mTouchSlop;
			// The vertical check below runs after this one and overrides it. With a slop of 16, a
			// move of dx 20 and dy 20 ends as vertical.
			if (xMoved) {
				mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
				mLastMotionX = x;
			}
			final float y = ev.getY();
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			boolean yMoved = yDiff > mTouchSlop;

			if (yMoved) {
				mTouchState = TOUCH_STATE_VERTICAL_SCROLLING;
			}
			// Even when horizontal is latched here, this event is not intercepted; interception
			// starts with the next move.
			break;
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Down events always return false, so children still receive the start of the gesture.
		return intercept;
	}

}
