package com.quararex.inote.activity.camera.gallery;

/**
 * Images are read by position; close() ends use of the list.
 */
public interface IImageList {

    /**
     * the image count
     */
    int getCount();

    /**
     * Gets the image at the specified position
     * 
     * @param position
     *            the position of the image
     * @return the image at the specified position
     */
    IImage getImageAt(int position);

    /**
     * Close the images list and perform any necessary cleanup
     */
    void close();
}
