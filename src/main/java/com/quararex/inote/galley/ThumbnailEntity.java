/*
 * Mutable record pairing a thumbnail id and data string with an image id and data string, plus an
 * update time kept as a String rather than a Date. Every accessor reads or writes its field
 * directly, with no null or range checks.
 */
package com.quararex.inote.galley;

public class ThumbnailEntity {
    private int thumbnailId;
    private int imageId;
    private String thumbnailData;
    private String imageData;
    private String updateTime;

    public int getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(int thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(String thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
