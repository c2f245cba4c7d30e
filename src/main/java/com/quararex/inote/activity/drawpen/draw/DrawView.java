/*
 * Freehand drawing surface that stacks a transparent drawing bitmap over a solid page-coloured
 * background bitmap and paints touch strokes onto the drawing layer. Each stroke is built as a
 * Path while the finger moves and is drawn onto mCanvas on every move. When the finger lifts, the
 * stroke is stored in an UndoDrawBuffer with its paint, width and colour. Undo and setDraw rebuild
 * both bitmaps at the current size and replay the buffer's strokes in order, so the buffer is the
 * record that survives a rebuild. Pen size and colour indices persist through default shared
 * preferences, and the drawing layer can be saved to or loaded from a PNG file.
 */
package com.quararex.inote.activity.drawpen.draw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.inote.R;
import com.quararex.inote.activity.drawpen.DrawPenConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
    private static final String TAG = "DrawView";
    private SharedPreferences mSharedPref; // used to save pen settings
    private Paint mPenPainter;
    private Paint mEraserPainter;

    private Canvas mCanvas;

    /**
     * Path of the stroke in progress; it is replaced on each ACTION_DOWN and kept by reference in
     * the UndoDraw pushed on ACTION_UP.
     */
    Path mCurrentPath;
    /**
     * Opaque page layer drawn under mBitmap; onDraw checks mBackgroundCanvas rather than this
     * field, so the two are set and cleared together.
     */
    private Bitmap mBackgroundBitmap;
    private Paint mPagePainter;
    private Canvas mBackgroundCanvas;

    /**
     * Ordered record of finished strokes, oldest first, which undo and setDraw replay to rebuild
     * the drawing.
     */
    private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();

    /**
     * Display size in pixels, refreshed by drawPageGridOrLines on each rebuild.
     */
    int width = 0;
    int height = 0;
    int pass = 0;

    /**
     * Stroke widths in pixels for the ten size steps, loaded from dimension resources in init;
     * penSizeIndex selects one and must stay within 0 to 9.
     */
    private float[] pensSize = new float[10];
    private int penSizeIndex = 2;

    private float penSize;
    private int penColor;
    private int penColorIndex = 2;

    /**
     * Transparent drawing layer that receives strokes through mCanvas; saveCurrentBitMap writes
     * this layer without the page background.
     */
    private Bitmap mBitmap;
    /**
     * Set by any touch event and cleared only by a successful save or load, so saveCurrentBitMap
     * skips writing when nothing changed.
     */
    private boolean mUnsaved = false;

    private float xPos, yPos;

    private boolean isChange = false;

    private boolean mEraserMode = false;

    /**
     * Raw touch samples of the stroke in progress, handed to the UndoDraw on ACTION_UP.
     */
    private List<Point> points = null;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawView(Context context) {
        this(context, null);
    }

    public UndoDrawBuffer getUndoBuffer() {
        return undoBuffer;
    }

    /**
     * Appends the other buffer's entries to this one, sharing the same UndoDraw objects; nothing
     * is redrawn until undo or setDraw runs.
     */
    public void addAllUndoBuffer(UndoDrawBuffer buffer) {
        undoBuffer.addAll(buffer.getList());
    }

    public void setEraserMode(boolean mEraserMode) {
        this.mEraserMode = mEraserMode;
    }

    public boolean isEraserMode() {
        return mEraserMode;
    }

    /**
     * Stores the size and colour indices rather than pixel values, so init can map them back
     * through pensSize and pensColor; commit writes synchronously.
     */
    public void savePenSizeColor() {
        SharedPreferences.Editor ed = mSharedPref.edit();
        ed.putInt("DrawPenSize", penSizeIndex);
        ed.putInt("DrawPenColor", penColorIndex);
        ed.commit();
    }

    private void init(Context context) {
        setFocusable(true);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        mPagePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPagePainter.setAntiAlias(true);
        mPagePainter.setColor(getResources().getColor(R.color.page_colour));

        mPenPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        pensSize[0] = getResources().getDimension(R.dimen.draw_1);
        pensSize[1] = getResources().getDimension(R.dimen.draw_2);
        pensSize[2] = getResources().getDimension(R.dimen.draw_3);
        pensSize[3] = getResources().getDimension(R.dimen.draw_4);
        pensSize[4] = getResources().getDimension(R.dimen.draw_5);
        pensSize[5] = getResources().getDimension(R.dimen.draw_6);
        pensSize[6] = getResources().getDimension(R.dimen.draw_7);
        pensSize[7] = getResources().getDimension(R.dimen.draw_8);
        pensSize[8] = getResources().getDimension(R.dimen.draw_9);
        pensSize[9] = getResources().getDimension(R.dimen.draw_10);

        // Stored indices default to 2 and are used directly as array indices, so a stored value
        // outside either array's range makes init throw.
        penSizeIndex = mSharedPref.getInt("DrawPenSize", 2);
        penColorIndex = mSharedPref.getInt("DrawPenColor", 2);
        penSize = pensSize[penSizeIndex];
        penColor = getResources().getColor(DrawPenConstants.pensColor[penColorIndex]);

        mPenPainter.setStrokeWidth(penSize);
        mPenPainter.setStyle(Paint.Style.STROKE);
        mPenPainter.setStrokeCap(Paint.Cap.ROUND);
        mPenPainter.setColor(penColor);

        mEraserPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEraserPainter.setStrokeWidth(penSize);
        mEraserPainter.setStyle(Paint.Style.STROKE);
        mEraserPainter.setStrokeCap(Paint.Cap.ROUND);
        // The eraser paints opaque white onto the drawing layer instead of clearing it to
        // transparent, so erased areas show white above the page background.
        mEraserPainter.setColor(Color.WHITE);

        // Applies the loaded index to both paints' widths and sets the pen colour again.
        setPenSize(penSizeIndex);
    }

    public int getPenSizeIndex() {
        return penSizeIndex;
    }

    public int getPenColorIndex() {
        return penColorIndex;
    }

    public int getSizeIndex() {
        return penSizeIndex;
    }

    /**
     * Only records the index; the pen paint's colour changes through setPenColor.
     */
    public void setPenColorIndex(int index) {
        penColorIndex = index;
    }

    /**
     * The eraser takes the same width as the pen, so changing the size affects both tools.
     */
    public void setPenSize(int sizeIndex) {
        penSizeIndex = sizeIndex;
        penSize = pensSize[penSizeIndex];
        mPenPainter.setStrokeWidth(penSize);
        mEraserPainter.setStrokeWidth(penSize);
        mPenPainter.setColor(penColor);
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        mPenPainter.setColor(penColor);
        mPenPainter.setStrokeWidth(penSize);
        mEraserPainter.setStrokeWidth(penSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the background first, then the transparent drawing layer on top; either layer is
        // skipped after clearBitmaps or before the first size change.
        if (mBackgroundCanvas != null) {
            canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        }
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    public boolean isChange() {
        return isChange;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch, including a bare tap, marks the view as changed and unsaved.
        isChange = true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each ACTION_DOWN starts a fresh path and point list, so the previous stroke's
            // objects stay owned by its UndoDraw.
            points = new ArrayList<Point>();
            mCurrentPath = new Path();
            xPos = event.getX();
            yPos = event.getY();
            if (points != null) {
                points.add(new Point(xPos, yPos));
            }
            mCurrentPath.moveTo(xPos, yPos);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // MOVE events batch the samples taken since the last event, and replaying pointer 0's
            // history first keeps fast strokes from becoming straight jumps. For example, with 3
            // historical samples the path gets 3 lineTo calls here plus one for the current
            // position.
            int N = event.getHistorySize();
            for (int i = 0; i < N; i++) {
                xPos = event.getHistoricalX(0, i);
                yPos = event.getHistoricalY(0, i);
                if (points != null) {
                    points.add(new Point(xPos, yPos));
                }
                if (mCurrentPath != null) {
                    mCurrentPath.lineTo(xPos, yPos);
                }
            }
            if (mCurrentPath != null) {
                xPos = event.getX();
                yPos = event.getY();
                if (points != null) {
                    points.add(new Point(xPos, yPos));
                }
                mCurrentPath.lineTo(xPos, yPos);
                // The whole path so far is stroked again onto the drawing layer on every move, not
                // just the newest segment.
                mCanvas.drawPath(mCurrentPath, mEraserMode ? mEraserPainter : mPenPainter);
                invalidate();
            }

        } else if (action == MotionEvent.ACTION_UP) {

            // The UndoDraw keeps a reference to the shared pen or eraser Paint, so width and
            // colour are copied as values here. Later pen changes alter that Paint, and replay
            // restores these saved values before drawing; an eraser stroke records white.
            UndoDraw undoDraw = new UndoDraw(mCurrentPath,
                    mEraserMode ? mEraserPainter : mPenPainter,
                    mEraserMode ? mEraserPainter.getStrokeWidth() : mPenPainter.getStrokeWidth(),
                    mEraserMode ? Color.WHITE : mPenPainter.getColor());
            if (points != null) {
                undoDraw.setDrawPoints(points);
            }
            undoBuffer.push(undoDraw);
        }

        mUnsaved = true;

        return true;

    }

    /**
     * Returns false, leaving all touch handling to onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A resize discards the current drawing and creates blank layers at the new size; strokes
        // return only when undo or setDraw replays the buffer.
        createNewDrawingCanvasAndBitMap(w, h);
        drawPageGridOrLines(w, h);
    }

    public void undo() {
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        // Rebuilds blank layers at the current bitmap size, so undo needs a bitmap from an earlier
        // size change; a zero width or height makes createBitmap throw.
        createNewDrawingCanvasAndBitMap(curW, curH);
        drawPageGridOrLines(curW, curH);
        // Drops the newest stroke, then replays the rest oldest first; with an empty buffer, pop
        // returns null and the call just clears the drawing.
        undoBuffer.pop();
        for (int i = 0; i < undoBuffer.size(); i++) {
            UndoDraw undoDraw = undoBuffer.getList().get(i);
            if (undoDraw == null || undoDraw.getCurrentPaint() == null
                    || undoDraw.getCurrentPath() == null) {
                continue;
            }
            // Restores the stroke's own colour and width onto its shared Paint before drawing,
            // since that Paint may have changed after the stroke ended.
            undoDraw.getCurrentPaint().setColor(undoDraw.getPenColor());
            // Tracks the colour of each replayed stroke, so afterwards penColor and penColorIndex
            // follow the last matching stroke, and the shared paints keep the last replayed width
            // and colour.
            setPenIndexByColor(undoDraw.getPenColor());
            undoDraw.getCurrentPaint().setStrokeWidth(undoDraw.getPenSize());
            mCanvas.drawPath(undoDraw.getCurrentPath(), undoDraw.getCurrentPaint());
            invalidate();
        }
        invalidate();
    }

    /**
     * Compares the value against six resource colours in turn; the first match sets penColor and
     * its fixed index, and a colour matching none leaves both fields unchanged.
     */
    private void setPenIndexByColor(int colorValue) {
        int purple_pen = getResources().getColor(R.color.purple_pen);
        int yellow_pen = getResources().getColor(R.color.yellow_pen);
        int dark_pen = getResources().getColor(R.color.dark_pen);
        int red_pen = getResources().getColor(R.color.red_pen);
        int blue_pen = getResources().getColor(R.color.blue_pen);
        int green_pen = getResources().getColor(R.color.green_pen);
        if (purple_pen == colorValue) {
            this.penColor = purple_pen;
            penColorIndex = 0;
        } else if (yellow_pen == colorValue) {
            this.penColor = yellow_pen;
            penColorIndex = 5;
        } else if (dark_pen == colorValue) {
            this.penColor = dark_pen;
            penColorIndex = 2;
        } else if (red_pen == colorValue) {
            this.penColor = red_pen;
            penColorIndex = 1;
        } else if (blue_pen == colorValue) {
            this.penColor = blue_pen;
            penColorIndex = 3;
        } else if (green_pen == colorValue) {
            this.penColor = green_pen;
            penColorIndex = 4;
        }
    }

    /**
     * Adopts the given buffer object itself as the undo buffer, so later strokes and undos change
     * the caller's object. It then clears the layers and replays every stroke as undo does,
     * without updating the pen colour index.
     */
    public void setDraw(UndoDrawBuffer buffer) {
        undoBuffer = buffer;
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;
        createNewDrawingCanvasAndBitMap(curW, curH);
        drawPageGridOrLines(curW, curH);
        for (int i = 0; i < undoBuffer.size(); i++) {
            UndoDraw undoDraw = buffer.getList().get(i);
            if (undoDraw == null || undoDraw.getCurrentPaint() == null
                    || undoDraw.getCurrentPath() == null) {
                continue;
            }
            undoDraw.getCurrentPaint().setColor(undoDraw.getPenColor());
            undoDraw.getCurrentPaint().setStrokeWidth(undoDraw.getPenSize());
            mCanvas.drawPath(undoDraw.getCurrentPath(), undoDraw.getCurrentPaint());
            invalidate();
        }
        invalidate();
    }

    public int undoSize() {
        return undoBuffer.size();
    }

    /**
     * Tries ARGB_8888 first, then falls back to ARGB_4444 and then RGB_565 on OutOfMemoryError; a
     * failure at the last step propagates. The old bitmap is recycled only after the new one
     * exists, and its contents are not copied over.
     */
    private void createNewDrawingCanvasAndBitMap(int w, int h) {
        Bitmap newBitmap = null;

        try {
            newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (java.lang.OutOfMemoryError e) {

            try {
                newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            } catch (java.lang.OutOfMemoryError f) {
                newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            }
        }

        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);

        if ((mBitmap != null) && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        mBitmap = newBitmap;
        mCanvas = newCanvas;
    }

    /**
     * Builds the page layer: the old background is copied in, then drawPaint covers the whole
     * bitmap with the page colour. It also records the display size in width and height, which
     * requires the view's context to be an Activity.
     */
    private void drawPageGridOrLines(int w, int h) {

        Bitmap newBackgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        Canvas newBackgroundCanvas = new Canvas();

        newBackgroundCanvas.setBitmap(newBackgroundBitmap);

        if (mBackgroundBitmap != null) {
            newBackgroundCanvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        }

        mBackgroundBitmap = newBackgroundBitmap;

        mBackgroundCanvas = newBackgroundCanvas;

        mBackgroundCanvas.drawPaint(mPagePainter);

        Activity curr = (Activity) getContext();

        Display d = curr.getWindowManager().getDefaultDisplay();

        width = d.getWidth();
        height = d.getHeight();
    }

    /**
     * save current bitmap
     * 
     * @param filename
     */
    public void saveCurrentBitMap(String filename) {
        if (mUnsaved) {
            try {
                FileOutputStream out = new FileOutputStream(new File(filename));
                // PNG is lossless, so the quality argument has no effect; only the drawing layer
                // is written, so unpainted areas stay transparent.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 99, out);
                out.close();
                // This line is reached only after a successful write, so a failed save keeps the
                // view unsaved and the next call retries.
                mUnsaved = false;
            } catch (Exception e) {
                Log.e("saveCurrentBitMap", "saveCurrentBitMap", e);
                e.printStackTrace();
            }
        }
    }

    public void loadBitMap(String filename) {
        // Unlike saveCurrentBitMap, which takes a full path, this name is resolved against
        // external storage. The image is drawn at the origin over the current drawing and does not
        // enter the undo buffer, so any undo or replay erases it.
        Bitmap loadedBM = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
                + File.separator + filename);
        if (loadedBM != null) {
            mCanvas.drawBitmap(loadedBM, 0, 0, null);
            mUnsaved = false;
            invalidate();
        } else {
            Log.e(TAG, "bitmap file not found!");
        }
    }

    /**
     * Releases both layers. Until onSizeChanged rebuilds them, onDraw draws nothing, strokes
     * cannot be drawn, and undo or setDraw would try to create zero-size bitmaps.
     */
    public void clearBitmaps() {
        mCanvas = null;
        if (mBitmap != null)
            mBitmap.recycle();
        mBitmap = null;
        mBackgroundCanvas = null;
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
        }
        mBackgroundBitmap = null;
    }
}
