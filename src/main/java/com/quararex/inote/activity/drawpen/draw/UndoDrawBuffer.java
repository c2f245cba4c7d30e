/*
 * Keeps strokes in an ArrayList used as a stack, with the oldest at index 0 and the newest at the
 * end; push appends and pop takes from the end.
 */
package com.quararex.inote.activity.drawpen.draw;

import java.util.ArrayList;

public class UndoDrawBuffer {

    private ArrayList<UndoDraw> mBuffer = new ArrayList<UndoDraw>();

    public void addAll(ArrayList<UndoDraw> items) {
        mBuffer.addAll(items);
    }

    public void clear() {
        mBuffer.clear();
    }

    /**
     * Returns null instead of throwing when the buffer is empty.
     */
    public UndoDraw pop() {
        int size = mBuffer.size();
        UndoDraw ps;
        if (size > 0) {
            ps = mBuffer.get(size - 1);
            mBuffer.remove(size - 1);
        } else {
            ps = null;
        }
        return ps;
    }

    /**
     * Removes the entry at index 0, the oldest stroke, and returns false only when the buffer was
     * empty.
     */
    public boolean removeLast() {
        int size = mBuffer.size();
        boolean res;
        if (size > 0) {
            mBuffer.remove(0);
            res = true;
        } else {
            res = false;
        }
        return res;
    }

    public void push(UndoDraw item) {
        mBuffer.add(item);
    }

    public boolean canUndo() {
        return mBuffer.size() > 0;
    }

    public int size() {
        return mBuffer.size();
    }

    /**
     * Returns the live list, so changes made by callers alter the buffer directly.
     */
    public ArrayList<UndoDraw> getList() {
        return mBuffer;
    }

}
