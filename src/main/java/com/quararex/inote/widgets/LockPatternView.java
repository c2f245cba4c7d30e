/*
 * Turns touches on a square 3x3 pad into an ordered list of dots and draws it. onTouchEvent maps
 * each touch point to a dot through cellAt and records it with addCell and appendCell, which keep
 * mPattern and mDrawn in step and send the listener a copy after each addition. mInProgress, set
 * on ACTION_DOWN, gates the move and lift handling. onDraw draws the same state in the colour set
 * by setDisplayMode.
 */
package com.quararex.inote.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pad of the gesture lock. A finger drawn across the dots makes a pattern: each dot it
 * passes is added once, in order, and lifting the finger hands the pattern to the listener.
 */
public class LockPatternView extends View {

	/** A dot of the pad, by row and column (0..2). */
	public static class Cell {
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/**
		 * Cell.of hands out these shared instances, so one position always gives the same object.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		private static Cell of(int row, int column) {
			return CELLS[row][column];
		}
	}

	/** How the drawn pattern is shown: while drawing or accepted, or refused. */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mListener;
	private Context mContext;
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Mirrors which cells are in mPattern, so touchAt checks membership without scanning the list.
	 */
	private final boolean[][] mDrawn = new boolean[3][3];
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mInProgress = false;
	private float mTouchX = -1;
	private float mTouchY = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mDrawn[i][j] = false;
			}
		}
		mDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	public void disableInput() {
		mInputEnabled = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the view square; if one side measured 0, the other side is used, so 600x0 becomes
		// 600x600.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	private float cellSize() {
		// Computed from the laid-out size at each call: a 600-pixel side gives 200-pixel cells
		// with centres at 100, 300 and 500.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerOf(int index) {
		return cellSize() * index + cellSize() / 2;
	}

	/** The dot under (x, y), when the point lies within the dot's hit circle, else null. */
	private Cell cellAt(float x, float y) {
		float size = cellSize();
		if (size <= 0) {
			return null;
		}
		// With 200-pixel cells, x=350 falls in column 1, whose centre is 300; dx=50 lies within
		// the 70-pixel radius, so it hits.
		int column = (int) (x / size);
		int row = (int) (y / size);
		if (row < 0 || row > 2 || column < 0 || column > 2) {
			return null;
		}
		float dx = x - centerOf(column);
		float dy = y - centerOf(row);
		float radius = size * 0.35f;
		return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
	}

	private void addCell(Cell cell) {
		if (!mPattern.isEmpty()) {
			// A dot passed over in a straight line between two dots is joined too.
			Cell last = mPattern.get(mPattern.size() - 1);
			// From (0,0) to (0,2) the steps are 0 and 2, giving the middle (0,1); from (0,0) to
			// (1,2) the row step is 1, so nothing is inserted.
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				// A middle dot that is already in the pattern is not added a second time.
				if (!mDrawn[middle.row][middle.column]) {
					appendCell(middle);
				}
			}
		}
		appendCell(cell);
	}

	private void appendCell(Cell cell) {
		mDrawn[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mListener != null) {
			// The listener gets a copy, so the list it holds does not change as more dots are
			// drawn.
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch drops the previous pattern and resets a Wrong display to Correct.
			clearPattern();
			mInProgress = true;
			if (mListener != null) {
				mListener.onPatternCleared();
				mListener.onPatternStart();
			}
			touchAt(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress) {
				// A move event can carry several sampled points; handling each one keeps a fast
				// swipe from skipping a dot between samples.
				for (int i = 0; i < event.getHistorySize(); i++) {
					touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				touchAt(x, y);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mInProgress) {
				touchAt(x, y);
				mInProgress = false;
				// Setting this to -1 stops onDraw from drawing the line to the finger.
				mTouchX = -1;
				invalidate();
				// A lift that touched no dot reports nothing.
				if (!mPattern.isEmpty() && mListener != null) {
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mInProgress = false;
			clearPattern();
			if (mListener != null) {
				mListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	private void touchAt(float x, float y) {
		Cell cell = cellAt(x, y);
		if (cell != null && !mDrawn[cell.row][cell.column]) {
			addCell(cell);
		}
		mTouchX = x;
		mTouchY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = cellSize();
		// Read through mContext, which setContext may have replaced after construction.
		float density = mContext.getResources().getDisplayMetrics().density;
		int color = mDisplayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x2e, 0xa0, 0x4a);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4 * density);
		mPaint.setColor(color);
		// Joins consecutive dots in pattern order.
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(centerOf(a.column), centerOf(a.row), centerOf(b.column), centerOf(b.row), mPaint);
		}
		// Draws the line from the last dot to the finger while a drag is still going.
		if (mInProgress && !mPattern.isEmpty() && mTouchX >= 0) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerOf(last.column), centerOf(last.row), mTouchX, mTouchY, mPaint);
		}

		mPaint.setStyle(Paint.Style.FILL);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				mPaint.setColor(mDrawn[row][column] ? color : Color.GRAY);
				// Chosen dots are drawn with a radius of 0.2 of a cell and the rest with 0.12, so
				// a 200-pixel cell gives radii of 40 and 24.
				canvas.drawCircle(centerOf(column), centerOf(row), size * (mDrawn[row][column] ? 0.2f : 0.12f), mPaint);
			}
		}
	}
}
