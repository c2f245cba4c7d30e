/*
 * Sums free bytes on the main external storage and on two fixed extra mount paths when they exist
 * and are writable.
 */
package com.quararex.inote.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    /**
     * Free bytes on the external storage plus the writable extra mounts.
     */
    public static long getAvailableSDCardStorage() {
        File sd = null, sd2=null, sd3=null;
        // Assigned only after every stat succeeds, so any exception returns 0 rather than a
        // partial sum.
        long result = 0l;
        // Skipped mounts keep 0 here and add nothing to the sum.
        long blockSize2 = 0;
        long availableBlocks2 = 0;
        long blockSize3 = 0;
        long availableBlocks3 = 0;
        try {
            sd = Environment.getExternalStorageDirectory();
            sd2 = new File("/mnt/sdcard2");
            sd3 = new File("/mnt/internal_sd");
            if (sd2.exists() && sd2.canWrite()) {
                StatFs stat2 = new StatFs(sd2.getPath());
                blockSize2 = stat2.getBlockSize();
                availableBlocks2 = stat2.getAvailableBlocks(); 
            } 
            if (sd3.exists() && sd3.canWrite()) {
                StatFs stat3 = new StatFs(sd3.getPath());
                blockSize3 = stat3.getBlockSize();
                availableBlocks3 = stat3.getAvailableBlocks();  
            }
            StatFs stat = new StatFs(sd.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            // Computed in long, for example 4096-byte blocks × 1000 free blocks = 4,096,000 bytes
            // per mount.
            result = blockSize * availableBlocks + blockSize2 * availableBlocks2 + blockSize3 * availableBlocks3;

        } catch (Exception e) {
        }

        return result;
    }
}
