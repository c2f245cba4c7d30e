/*
 * Bundles a GPUImage filter with a path string and an int degree; all three are set in the
 * constructor and can be replaced through setters.
 */
package com.quararex.inote.model;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ImageFilterPath {
    private GPUImageFilter imageFilter;
    private String path;
    private int degree;

    /**
     * Stores the three arguments as given, with no null check and no limit on the range of degree.
     */
    public ImageFilterPath(GPUImageFilter imageFilter, String path,int degree) {
        this.imageFilter = imageFilter;
        this.path = path;
        this.degree=degree;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public GPUImageFilter getImageFilter() {
        return imageFilter;
    }

    public void setImageFilter(GPUImageFilter imageFilter) {
        this.imageFilter = imageFilter;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
