/*
 * Describes one image as its full-size URI, a small thumbnail bitmap and the time it was taken,
 * plus shared constants for thumbnail sizes, pixel caps and rotation flags.
 */
package com.quararex.inote.activity.camera.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IImage {
    public static final int UNCONSTRAINED = -1;
    public static final int THUMBNAIL_TARGET_SIZE = 320;
    public static final int MINI_THUMB_TARGET_SIZE = 96;
    /**
     * 512 * 384 gives a cap of 196,608 pixels.
     */
    public static final int THUMBNAIL_MAX_NUM_PIXELS = 512 * 384;
    public static final int MINI_THUMB_MAX_NUM_PIXELS = 128 * 128;
    public static final boolean ROTATE_AS_NEEDED = true;
    public static final boolean NO_ROTATE = false;

    Uri fullSizeImageUri();

    Bitmap miniThumbBitmap();

    long getDateTaken();
}
