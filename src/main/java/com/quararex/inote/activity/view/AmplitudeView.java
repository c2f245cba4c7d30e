/*
 * Draws a bar chart of the last fifteen amplitude values with an optional time label centred over
 * it. Callers push values with put, which drops the oldest once fifteen are held; setTime and
 * clear change the label and request a redraw, while put does not. onDraw paints one bar per value
 * from left to right, cycling through colorAmplitude. get and isEmpty let a caller drain the same
 * queue from its oldest end.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quararex.inote.util.StringUtil;

import java.util.LinkedList;

public class AmplitudeView extends View {

    private static final int WIDTH = 15;

    private float density;

    /**
     * Bar colours used in turn; onDraw wraps back to the first after the seventh.
     */
    private int[] colorAmplitude = new int[]{-4797536, -4801109, -4731742, -4408132, -4534362, -4797279, -5066062};

    private LinkedList<Integer> linkedList = new LinkedList<Integer>();

    private String time = "00:00";

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AmplitudeView(Context context) {
        super(context);
        init();
    }

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AmplitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
    }

    public void clear() {
        linkedList.clear();
        time = "";
        postInvalidate();
    }

    public void put(int value) {
        // Once full, the oldest value is dropped before the new one is appended, e.g. the
        // sixteenth put removes the first.
        if (linkedList.size() >= WIDTH) {
            linkedList.removeFirst();
            linkedList.add(value);
        } else {
            linkedList.add(value);
        }
    }

    public void setTime(String time) {
        this.time = time;
        postInvalidate();
    }

    public Integer get() {
        // Removes and returns the oldest value; LinkedList.removeFirst throws
        // NoSuchElementException when the list is empty, so check isEmpty first.
        return linkedList.removeFirst();
    }

    public boolean isEmpty() {
        return linkedList.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no values the method returns before the label too, so the time text is only drawn
        // while bars exist.
        if (linkedList == null || linkedList.isEmpty()) {
            return;
        }
        synchronized (linkedList) {
            int i = 0;
            int size = linkedList.size();
            int j = 0;
            // Each bar gets an equal slice of the width, e.g. a 300-pixel view gives 20-pixel
            // bars.
            int step = getWidth() / WIDTH;
            int startX = 0;
            int viewHeight = getHeight();
            // Values are read as percent of height: with height 300, oneScale is 3, so a value of
            // 40 gives top 180 and a 120-pixel bar.
            int oneScale = viewHeight / 100;
            for (i = 0; i < size; i++) {
                int amplitud = linkedList.get(i);
                int top = viewHeight - amplitud * oneScale;
                int color = colorAmplitude[j];
                paint.setColor(color);
                canvas.drawRect(startX, top, startX + step, viewHeight, paint);
                startX += step;
                // j runs from 0 to 6 and then wraps to 0, one step per bar.
                if (j >= 6) {
                    j = 0;
                } else {
                    j++;
                }
            }
        }
        if (!StringUtil.isEmpty(time)) {
            paint.setColor(-16645630);
            float width = paint.measureText(time);
            paint.setTextSize(18 * density);
            // The label is centred horizontally by its measured width, with its baseline 8 dp
            // below the vertical middle.
            canvas.drawText(this.time, getWidth() / 2 - width/2, getHeight()/2 + (8 * density), paint);
        }
    }
}
