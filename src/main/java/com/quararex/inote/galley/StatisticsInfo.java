/*
 * Holds nine per-category item counts (documents, APKs, archives, photos, music, videos, apps,
 * downloads, favorites) as a mutable value object. Values arrive either through the all-fields
 * constructor, which stores them unchanged, or through the setters, each of which stores its
 * argument and then replaces a negative result with zero. A count read back is therefore
 * guaranteed non-negative only when it was last written through a setter.
 */
package com.quararex.inote.galley;

public class StatisticsInfo {
    private int documentsCount;
    private int apksCount;
    private int archivesCount;
    private int photoCount;
    private int musicCount;
    private int videoCount;
    private int appsCount;
    private int downloadCount;
    private int favoritesCount;

    /**
     * Copies each argument straight into its field without clamping, so a negative count passed
     * here stays negative, unlike one passed to a setter; documentCount fills documentsCount and
     * apkCount fills apksCount.
     */
    public StatisticsInfo(int documentCount, int apkCount, int archivesCount, int photoCount,
            int musicCount, int videoCount, int appsCount, int downloadCount, int favoritesCount) {
        this.documentsCount = documentCount;
        this.apksCount = apkCount;
        this.archivesCount = archivesCount;
        this.photoCount = photoCount;
        this.musicCount = musicCount;
        this.videoCount = videoCount;
        this.appsCount = appsCount;
        this.downloadCount = downloadCount;
        this.favoritesCount = favoritesCount;
    }

    /**
     * Leaves every count at the int default of zero, so a caller can fill the object field by
     * field through the clamping setters.
     */
    public StatisticsInfo() {

    }

    public int getDocumentsCount() {
        return documentsCount;
    }

    /**
     * Assigns first and clamps afterwards: setDocumentsCount(-3) stores 0 and setDocumentsCount(5)
     * stores 5; every other setter in this class repeats the same two steps.
     */
    public void setDocumentsCount(int documentsCount) {
        this.documentsCount = documentsCount;
        if (this.documentsCount < 0) {
            this.documentsCount = 0;
        }
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
        if (this.downloadCount < 0) {
            this.downloadCount = 0;
        }
    }

    public int getApksCount() {
        return apksCount;
    }

    public void setApksCount(int apksCount) {
        this.apksCount = apksCount;
        if (this.apksCount < 0) {
            this.apksCount = 0;
        }
    }

    public int getArchivesCount() {
        return archivesCount;
    }

    public void setArchivesCount(int archivesCount) {
        this.archivesCount = archivesCount;
        if (this.archivesCount < 0) {
            this.archivesCount = 0;
        }
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        if (this.photoCount < 0) {
            this.photoCount = 0;
        }
    }

    public int getMusicCount() {
        return musicCount;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
        if (this.musicCount < 0) {
            this.musicCount = 0;
        }
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
        if (this.videoCount < 0) {
            this.videoCount = 0;
        }
    }


    public int getAppsCount() {
        return appsCount;
    }

    public void setAppsCount(int appsCount) {
        this.appsCount = appsCount;
        if (this.appsCount < 0) {
            this.appsCount = 0;
        }
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    /**
     * Same clamp as the other setters, so -1 is stored as 0 and a later getFavoritesCount()
     * returns 0.
     */
    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
        if (this.favoritesCount < 0) {
            this.favoritesCount = 0;
        }
    }
}
