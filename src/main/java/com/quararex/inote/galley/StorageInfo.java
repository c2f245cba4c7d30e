/*
 * Holds six per-category byte sizes as long values, for documents, APKs, archives, photos, videos
 * and music, in the same shape as the count holder. The constructor stores its arguments
 * unchanged, while every setter stores its argument and then replaces a negative result with zero.
 * Only sizes written through setters are therefore guaranteed non-negative.
 */
package com.quararex.inote.galley;

public class StorageInfo {
    private long documentsSize;
    private long apksSize;
    private long archivesSize;
    private long photosSize;
    private long videosSize;
    private long musicsSize;

    /**
     * No clamping happens here, so a negative argument stays negative; documentSize fills
     * documentsSize, apkSize fills apksSize and videoSize fills videosSize.
     */
    public StorageInfo(long documentSize, long apkSize, long archivesSize, long photosSize,
                       long videoSize, long musicsSize) {
        this.documentsSize = documentSize;
        this.apksSize = apkSize;
        this.archivesSize = archivesSize;
        this.photosSize = photosSize;
        this.videosSize = videoSize;
        this.musicsSize = musicsSize;
    }

    /**
     * All six sizes start at the long default of zero.
     */
    public StorageInfo() {

    }

    public long getDocumentsSize() {
        return documentsSize;
    }

    /**
     * Example: -1024 is stored as 0, while any value of zero or more is kept as given.
     */
    public void setDocumentsSize(long documentsSize) {
        this.documentsSize = documentsSize;
        if (this.documentsSize < 0) {
            this.documentsSize = 0;
        }
    }

    public long getApksSize() {
        return apksSize;
    }

    public void setApksSize(long apksSize) {
        this.apksSize = apksSize;
        if (this.apksSize < 0) {
            this.apksSize = 0;
        }
    }

    public long getArchivesSize() {
        return archivesSize;
    }

    public void setArchivesSize(long archivesSize) {
        this.archivesSize = archivesSize;
        if (this.archivesSize < 0) {
            this.archivesSize = 0;
        }
    }

    public long getPhotosSize() {
        return photosSize;
    }

    public void setPhotosSize(long photosSize) {
        this.photosSize = photosSize;
        if (this.photosSize < 0) {
            this.photosSize = 0;
        }
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
        if (this.videosSize < 0) {
            this.videosSize = 0;
        }
    }

    public long getMusicsSize() {
        return musicsSize;
    }

    public void setMusicsSize(long musicsSize) {
        this.musicsSize = musicsSize;
        if (this.musicsSize < 0) {
            this.musicsSize = 0;
        }
    }

}
