/*
 * Pairs an Android Rect with an int weight and compares two instances by value.
 */
package com.quararex.inote.model;

import android.graphics.Rect;

public class CameraArea {
    public Rect rect;
    public int weight;

    public CameraArea(Rect rect, int weight) {
        this.rect = rect;
        this.weight = weight;
    }

    @Override
    public boolean equals(Object obj) {
        // Two areas are equal when both rects are null or Rect.equals holds, and their weights
        // match.
        if (obj instanceof CameraArea) {
            CameraArea area = (CameraArea) obj;
            return (rect == null ? area.rect == null : rect.equals(area.rect)) && weight == area.weight;
        }

        return false;
    }
}
