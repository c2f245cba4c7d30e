package com.quararex.inote.activity.camera.ui;

/**
 * A callback notified when the user changes the zoom.
 */
public interface ZoomControllerListener {
    /**
     * Receives each zoom change with its index, x and up values.
     */
    void onZoomChanged(int index, float x, boolean up);
}
