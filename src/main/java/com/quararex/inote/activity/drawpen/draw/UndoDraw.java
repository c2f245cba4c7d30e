/*
 * Holds one finished stroke for replay: its path, the Paint it was drawn with, and the width and
 * colour in effect when it ended. The Paint is shared with the drawing view and changes later, so
 * replay sets the stored width and colour on it before drawing.
 */
package com.quararex.inote.activity.drawpen.draw;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class UndoDraw {

    private Path mCurrentPath;

    private Paint mCurrentPaint;

    private float penSize;

    private int penColor;

    public UndoDraw(Path path, Paint paint, float penSize, int penColor) {
        this.mCurrentPath = path;
        this.mCurrentPaint = paint;
        this.penColor = penColor;
        this.penSize = penSize;
    }

    public Path getCurrentPath() {
        return mCurrentPath;
    }

    public void setCurrentPath(Path currentPath) {
        this.mCurrentPath = currentPath;
    }

    public Paint getCurrentPaint() {
        return mCurrentPaint;
    }

    public void setCurrentPaint(Paint mCurrentPaint) {
        this.mCurrentPaint = mCurrentPaint;
    }

    public float getPenSize() {
        return penSize;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    /**
     * Touch samples of the stroke; the list stays empty unless setDrawPoints replaces it.
     */
    private List<Point> drawPoints = new ArrayList<Point>();

    public List<Point> getDrawPoints() {
        return drawPoints;
    }

    public void setDrawPoints(List<Point> drawPoints) {
        this.drawPoints = drawPoints;
    }

}
