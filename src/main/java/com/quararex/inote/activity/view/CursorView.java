/*
 * Holds a cursor position and the previous one: updateOffset moves x,y into ox,oy and stores the
 * new offset with x shifted one pixel right. The Timer is cancelled when the view leaves its
 * window.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CursorView extends View {

	public CursorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateOffset(new int[]{0,0});
		blackPaint.setColor(Color.BLACK);
		whitePaint.setColor(Color.WHITE);
	}

	public int x, y, ox, oy;
	private int width;
	private Paint blackPaint = new Paint();
	private Paint whitePaint = new Paint();
	boolean isShow = false;
	Timer timer =new Timer();
	TimerTask task =new TimerTask() {
		public void run() {
		}

	};
	public void stop() {
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
	}
	/**
	 * Example: from x=1, y=0, passing {10,20} sets ox=1, oy=0, x=11, y=20.
	 */
	public void updateOffset(int [] offset) {
		ox=x;
		oy=y;
		x=offset[0]+1;
		y=offset[1];
	}
}
