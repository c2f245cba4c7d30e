/*
 * Captures finger strokes on a transparent surface that sits above the window, draws them live as
 * a path, and after a short pause hands every stroke, scaled to page coordinates, to a listener.
 * Touch events add points to the newest stroke in listList and redraw through drawNow, which locks
 * the surface canvas, clears it and extends mPath. Each touch down cancels any pending save, and
 * each lift schedules one 350 ms later, so quick successive strokes reach the listener together.
 * The save runnable then empties the strokes and the path and redraws once, which clears the
 * surface.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DrawNoteView extends SurfaceView implements View.OnTouchListener,SurfaceHolder.Callback {

	private Paint paint=new Paint();
	private Path mPath = new Path();
	private SurfaceHolder holder=null;
	private DrawNoteListener listener;
	
	/**
	 * Holds one inner list per stroke, in drawing order. Move points go to the last list, so a
	 * down event must arrive before any move.
	 */
	List<List<Point>> listList=new ArrayList<List<Point>>();
	
	boolean stopDraw=false;
	
	public void setListener(DrawNoteListener listener) {
		this.listener = listener;
	}
	/**
	 * Milliseconds between lifting the finger and flushing the strokes. A new touch down inside
	 * this window cancels the flush.
	 */
	private static final int AUTO_SAVE_TIME=350;
	
	private Handler saveHandler=new Handler();
	
	/**
	 * The color must be a string that Color.parseColor accepts, such as the "#79a14a" form used
	 * below; otherwise parseColor throws IllegalArgumentException.
	 */
	public void updatePaintColor(String color){
		paint.setColor(Color.parseColor(color));
	}
	
	public DrawNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		setOnTouchListener(this);
		paint.setColor(Color.parseColor("#79a14a"));
		paint.setAntiAlias(true);
		// Converts 6 dp to pixels and truncates the result; for example, a density of 3.0 gives 18
		// px.
		paint.setStrokeWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, metrics));
		paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    
		setZOrderOnTop(true);
	    holder = getHolder();
	    holder.setFormat(PixelFormat.TRANSLUCENT);
	    holder.addCallback(this);
	    float screenw=metrics.widthPixels;
	    float screenh=metrics.heightPixels;
	    // Ratio of page width to screen width, used to map touch x into page units. For example,
	    // if fontWidth were 540 on a 1080 px screen, scaleX would be 0.5.
	    scaleX=DrawNotePageView.fontWidth/screenw;
	    int StatusBarHight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0f, metrics);
	    int NaviBarHight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0f, metrics);
	    int topbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0f, metrics);
	    // drawable height is the screen minus status, navigation and top bars
	    screenh=screenh-StatusBarHight-topbarHeight-NaviBarHight;
		// At density 2.0 the three bars take 50 + 88 + 88 = 226 px, so a 1920 px screen leaves
		// 1694 px as the divisor.
		scaleY=DrawNotePageView.fontHeight/screenh;
	}
	
	private void drawViewByCanvas(Canvas canvas){
		if(canvas==null){
			return;
		}
		// Clears the whole surface each frame because the full path is drawn again every time;
		// without this, earlier frames would remain visible.
		canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		// A down event starts a new subpath at the touch point. A move adds a quadratic curve to
		// the new point, using the previous point as the control point.
		if (isDown) {
			mPath.moveTo(x, y);
		} else {
			mPath.quadTo(ox, oy, x, y);
		}
		ox = x;
		oy = y;
		// listList is empty only right after a flush, so that redraw clears the surface and draws
		// nothing.
		if (listList.size()>0) {
			canvas.drawPath(mPath, paint);
		}
	}
	
	private float x = 0;
	private float y = 0;
	private float ox = 0;
	private float oy = 0;
	boolean isDown = false;
	
	@Override
	public boolean onTouch(View view, MotionEvent event){
		// getAction is not masked, so pointer-down and pointer-up events from a second finger
		// match no branch and are ignored.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			// The listener must be set before the user drags, because it is called here without a
			// null check.
			listener.hideAllPicker();
			Point point=new Point();
			point.x=event.getX();
			point.y=event.getY();
			listList.get(listList.size()-1).add(point);
			x = point.x;
			y = point.y;
			isDown = false;
			drawNow();
			} else if (action == MotionEvent.ACTION_DOWN) {
				listList.add(new ArrayList<Point>());
				x = event.getX();
				y = event.getY();
				isDown = true;
				saveHandler.removeCallbacks(saveRunable);
				drawNow();
			} else if (action == MotionEvent.ACTION_UP) {
				saveHandler.postDelayed(saveRunable, AUTO_SAVE_TIME);
				isDown = false;
			}
		return true;
	}
	/**
	 * Runs on the thread whose looper saveHandler was created with.
	 */
	Runnable saveRunable=new Runnable() {
		@Override
		public void run() {
			// Locale.US with grouping turned off produces text that Float.valueOf can parse. One
			// fraction digit rounds each value; for example, 123.456 × 0.5 = 61.728 becomes
			// "61.7". The Point objects are changed in place.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setMaximumFractionDigits(1);
			nf.setGroupingUsed(false);
			List<List<Point>> scaledStrokes=new LinkedList<List<Point>>();
			float scx=scaleX,scy=scaleY;
			for(List<Point> list:listList){
				List<Point> scaledStroke=new ArrayList<Point>();
				for(Point point:list){
					try {
						point.x=Float.valueOf(nf.format(point.x*scx));
						point.y=Float.valueOf(nf.format(point.y*scy));
						scaledStroke.add(point);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				scaledStrokes.add(scaledStroke);
			}
			listener.updateBitmap(scaledStrokes);
			stopDraw=true;
			listList=new ArrayList<List<Point>>();
			mPath.reset();
			// With isDown true and an empty listList, the redraw only moves the reset path and
			// leaves the surface blank.
			isDown=true;
			drawNow();
			stopDraw=false;
		}
	};
	
	
	private void drawNow(){
		try {
			// Any exception from locking, drawing or posting is swallowed, so that frame is simply
			// skipped.
			Canvas canvas = holder.lockCanvas();
			drawViewByCanvas(canvas);
			holder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height){
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	/**
	 * updateBitmap receives the scaled strokes after each pause, and hideAllPicker is called on
	 * every move event.
	 */
	public interface DrawNoteListener{
		public void updateBitmap(List<List<Point>> listList);
		public boolean hideAllPicker();
	}
	
	float scaleX =0;
	float scaleY = 0;
	
	/**
	 * Neither constructor sets color, so it stays 0 unless a caller assigns it.
	 */
	public static class Point{
		public float x;
		public float y;
		public int color;
		public Point(float x,float y){
			this.x=x;
			this.y=y;
		}
		public Point() {}
	}

}
