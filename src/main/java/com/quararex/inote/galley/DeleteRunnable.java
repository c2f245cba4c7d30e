/*
 * Deletes a list of files and folders off the UI thread, updating the app's media and category
 * records for each file it removes. run() walks each entry, empties folders through the recursive
 * delete(), and hands each removed file to deleleDB. deleleDB routes the file by extension to one
 * media store or database cleanup. Each cleanup lowers counters and byte totals on this instance.
 * At the end these deltas are added to the app-wide statistics, saved through sqlImpl, and the
 * listener's dialog is closed with the failure count. setStop may be called from another thread to
 * end the walk between items.
 */
package com.quararex.inote.galley;

import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.quararex.inote.Inote;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteRunnable implements Runnable, StopListener
{
    /**
     * Log tag used only for the exception logged in run().
     */
    private final String TAG = "DeleteRunnable";
    /**
     * 删除文件任务列表.
     */
    private ArrayList<FileInfo> deletList;

    /**
     * 删除接口.
     */
    private DeleteListener deleteListener;

    /**
     * 删除标识.
     */
    private boolean isStop;

    /**
     * 数据库处理接口.
     */
    private FileManagerSQLImpl sqlImpl;

    /**
     * Folders whose direct entries are counted by getDownloadCount. They are fixed at construction
     * and never re-resolved, so a folder created later under another spelling is not seen.
     */
    private File downloadFile;
    private File bluetoothFile;
    private File bluetoothFile2;
    private File bluetoothFile3;
    private File downloadFile2;
    private File downloadFile3;

    /**
     * 构造方法.
     * 
     * @param deletList 删除任务列表
     */
    public DeleteRunnable(ArrayList<FileInfo> deletList,
            DeleteListener deleteListener, FileManagerSQLImpl sqlImpl,
            Inote app)
    {
        // The list is read only while run() iterates it. The listener and app may be null; each
        // use below checks them.
        this.deletList = deletList;
        this.deleteListener = deleteListener;
        this.sqlImpl = sqlImpl;
        this.app = app;
        // Above ECLAIR_MR1, the platform's public Downloads directory is used, since that API is
        // available from level 8 on. Older devices fall back to fixed sdcard paths, trying
        // "Download" and then "download".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            downloadFile = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        else
        {
            downloadFile = new File("/mnt/sdcard/Download");
            if (!downloadFile.exists())
                downloadFile = new File("/mnt/sdcard/download");
        }
        // Secondary-storage and bluetooth paths are probed regardless of API level. Ones that do
        // not exist are skipped when counting.
        bluetoothFile = new File("/mnt/sdcard/bluetooth");
        bluetoothFile2 = new File("/mnt/sdcard2/bluetooth");
        bluetoothFile3 = new File("/mnt/internal_sd/bluetooth");
        downloadFile2 = new File("/mnt/sdcard2/Download");
        downloadFile3 = new File("/mnt/internal_sd/Download");
        // As for the primary path, the capitalised folder is tried first and the lowercase
        // spelling only if it is absent. downloadFile3 keeps its single spelling.
        if (!downloadFile2.exists())
            downloadFile2 = new File("/mnt/sdcard2/download");
    }

    /**
     * Recounts rather than adjusting by a delta. It adds up the direct entries, files and
     * subfolders alike, of every listed folder that exists and can be listed. For example, 3
     * entries in Download plus 2 in bluetooth gives 5.
     */
    private int getDownloadCount()
    {
        int download_count = 0;
        if (downloadFile != null && downloadFile.exists())
        {
            // listFiles() returns null when the folder cannot be read, so the null check keeps
            // such a folder from throwing and it simply adds nothing.
            File[] fileList = downloadFile.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        if (downloadFile2 != null && downloadFile2.exists())
        {
            File[] fileList = downloadFile2.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        if (downloadFile3 != null && downloadFile3.exists())
        {
            File[] fileList = downloadFile3.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        if (bluetoothFile != null && bluetoothFile.exists())
        {
            File[] fileList = bluetoothFile.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        if (bluetoothFile2 != null && bluetoothFile2.exists())
        {
            File[] fileList = bluetoothFile2.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        if (bluetoothFile3 != null && bluetoothFile3.exists())
        {
            File[] fileList = bluetoothFile3.listFiles();
            if (fileList != null)
                download_count += fileList.length;
        }
        return download_count;
    }

    /**
     * Per-run deltas, all starting at zero. Each successful cleanup lowers a count by one and a
     * size by the file's bytes, so the values are zero or negative. They are added to the app
     * totals only once, at the end of run().
     */
    private Inote app;
    private int apks_count;
    private long apks_size;
    private int archives_count;
    private long archives_size;
    private int documents_count;
    private long documents_size;
    private int favorites_count;
    private int music_count;
    private long musics_size;
    private int photo_count;
    private long photos_size;
    private int video_count;
    private long videos_size;

    @Override
    public void run()
    {
        try
        {
            if (deletList != null)
            {
                // The database is opened once for the whole batch. Every deleleDB call below
                // relies on this open connection.
                sqlImpl.open();
                for (FileInfo fileInfo : deletList)
                {
                    // Entries that are null or already gone from disk are skipped silently. They
                    // are not counted in failedCount.
                    if (null != fileInfo && null != fileInfo.getFile()
                            && fileInfo.getFile().exists())
                    {
                        // The stop flag is checked before each top-level entry and before each
                        // direct child. A file already being deleted is finished first.
                        if (isStop)
                            return;
                        // A folder is handled in three steps: its direct children are removed
                        // here, deeper levels are emptied by delete(), then the folder itself is
                        // removed. The listener gets deleteName for each child and removeFileInfo
                        // only for the top-level entry.
                        if (fileInfo.getFile().isDirectory())
                        {
                            File[] files = fileInfo.getFile().listFiles();
                            if (files != null)
                            {
                                for (File file : files)
                                {
                                    if (isStop)
                                        return;
                                    if (file != null)
                                    {
                                        // A subfolder is emptied by delete() first, because
                                        // File.delete() removes only empty directories. Only the
                                        // subfolder's own removal can raise failedCount.
                                        if (file.isDirectory())
                                        {
                                            delete(file);
                                            if (file.delete())
                                            {
                                                if (deleteListener != null)
                                                {
                                                    deleteListener
                                                            .deleteName(file
                                                                    .getAbsolutePath());
                                                }
                                            }
                                            else
                                            {
                                                failedCount++;
                                            }
                                        }
                                        else
                                        {
                                            // The length is read before deleting, because a
                                            // deleted file reports zero. That size later lowers
                                            // the category byte total.
                                            long size = file.length();
                                            if (file.delete())
                                            {
                                                deleleDB(file, size);
                                                if (deleteListener != null)
                                                {
                                                    deleteListener
                                                            .deleteName(file
                                                                    .getAbsolutePath());
                                                }
                                            }
                                            else
                                            {
                                                failedCount++;
                                            }
                                        }
                                    }
                                }
                            }
                            // This succeeds only if every child was removed. One undeletable file
                            // anywhere inside leaves the folder in place, counted here as one more
                            // failure.
                            if (fileInfo.getFile().delete())
                            {
                                if (deleteListener != null)
                                {
                                    deleteListener.removeFileInfo(fileInfo);
                                }
                            }
                            else
                            {
                                failedCount++;
                            }
                        }
                        else
                        {
                            // A plain top-level file. Its size is taken before removal for the
                            // same reason as above.
                            long size = fileInfo.getFile().length();
                            if (fileInfo.getFile().delete())
                            {
                                deleleDB(fileInfo.getFile(), size);
                                if (deleteListener != null)
                                {
                                    deleteListener.removeFileInfo(fileInfo);
                                }
                            }
                            else
                            {
                                failedCount++;
                            }
                        }

                    }
                }
            }
            // Whether a listener is present decides whether the statistics are merged and the
            // dialog is closed.
            if (deleteListener != null)
            {
                // Each total becomes old total plus this run's delta. For example, a photo total
                // of 10000 bytes and photos_size of -2048 gives 7952.
                if (app != null && app.getStatisticsInfo() != null)
                {
                    app.getStatisticsInfo().setApksCount(
                            app.getStatisticsInfo().getApksCount()
                                    + apks_count);
                    app.getStatisticsInfo().setArchivesCount(
                            app.getStatisticsInfo().getArchivesCount()
                                    + archives_count);
                    app.getStatisticsInfo().setDocumentsCount(
                            app.getStatisticsInfo().getDocumentsCount()
                                    + documents_count);
                    app.getStatisticsInfo().setMusicCount(
                            app.getStatisticsInfo().getMusicCount()
                                    + music_count);
                    app.getStatisticsInfo().setPhotoCount(
                            app.getStatisticsInfo().getPhotoCount()
                                    + photo_count);
                    app.getStatisticsInfo().setFavoritesCount(
                            app.getStatisticsInfo().getFavoritesCount()
                                    + favorites_count);
                    app.getStatisticsInfo().setVideoCount(
                            app.getStatisticsInfo().getVideoCount()
                                    + video_count);
                    // Download count is replaced by a fresh scan of the folders, not adjusted by a
                    // delta.
                    app.getStatisticsInfo().setDownloadCount(
                            getDownloadCount());
                    app.getStorageInfo().setApksSize(
                            app.getStorageInfo().getApksSize() + apks_size);
                    app.getStorageInfo().setArchivesSize(
                            app.getStorageInfo().getArchivesSize()
                                    + archives_size);
                    app.getStorageInfo()
                            .setDocumentsSize(
                                    app.getStorageInfo().getDocumentsSize()
                                            + documents_size);
                    app.getStorageInfo().setMusicsSize(
                            app.getStorageInfo().getMusicsSize() + musics_size);
                    app.getStorageInfo().setPhotosSize(
                            app.getStorageInfo().getPhotosSize() + photos_size);
                    app.getStorageInfo().setVideosSize(
                            app.getStorageInfo().getVideosSize() + videos_size);
                    // The merged totals are written back in one call. The apps count is passed
                    // through unchanged, since nothing here alters it.
                    sqlImpl.updateStatistics(app.getStorageInfo()
                            .getDocumentsSize(), app.getStorageInfo()
                            .getApksSize(), app.getStorageInfo()
                            .getArchivesSize(), app.getStorageInfo()
                            .getPhotosSize(), app.getStorageInfo()
                            .getMusicsSize(), app.getStorageInfo()
                            .getVideosSize(), app.getStatisticsInfo()
                            .getDocumentsCount(), app.getStatisticsInfo()
                            .getApksCount(), app.getStatisticsInfo()
                            .getArchivesCount(), app.getStatisticsInfo()
                            .getPhotoCount(), app.getStatisticsInfo()
                            .getMusicCount(), app.getStatisticsInfo()
                            .getVideoCount(), app.getStatisticsInfo()
                            .getAppsCount(), app.getStatisticsInfo()
                            .getDownloadCount(), app.getStatisticsInfo()
                            .getFavoritesCount());
                }
                sqlImpl.close();
                deleteListener.closeDeleteDialog(failedCount);
            }
        }
        catch (Exception e)
        {
            // Any exception ends the run after logging, counted as a failure. Statistics are left
            // unchanged; the database is closed and the dialog too.
            Log.e(TAG, "Exception", e);
            // The statistics merge is skipped on this path, so the app totals stay as they were
            // before the run.
            failedCount++;
            sqlImpl.close();
            if (deleteListener != null)
            {
                deleteListener.closeDeleteDialog(failedCount);
            }
        }
    }

    /**
     * Matches a single quote anywhere in a path. Such paths are kept out of the selection strings
     * in the cleanup methods.
     */
    private Pattern pattern = Pattern.compile("'");
    /**
     * Shared matcher, replaced on every deleleDB call. It is only touched from the thread running
     * run().
     */
    private Matcher matcher;
    /**
     * Counts removals that failed: top-level entries plus their direct children, but not files
     * deeper inside a folder. The count is passed to closeDeleteDialog.
     */
    int failedCount = 0;

    /**
     * The path is inserted between single quotes in the media store selection strings, so a path
     * containing a quote would break that SQL. Such files stay deleted on disk, but no row or
     * counter is touched. The size is the file's length from before it was deleted.
     */
    private void deleleDB(File file, long size)
    {
        // 路径中含单引号时跳过数据库更新
        matcher = pattern.matcher(file.getAbsolutePath());
        // When the path holds a quote, the whole cleanup is skipped, including the favorites step.
        if (!(matcher.find()))
        {
            // Lowercasing makes the checks case-insensitive, so "IMG.JPG" is treated as a photo.
            // The "^.+" prefix needs at least one character before the dot, so a bare ".zip"
            // matches nothing.
            String fileName = file.getName().toLowerCase();
            // 压缩文件
            if (fileName.matches("^.+\\.(kz|jar|zip|gz|bz2|tar|7z|rar)$"))
            {
                // Only the last extension decides the type, and archives are tested first. So
                // "a.tar.gz" counts as an archive, and a name matching no list, such as
                // "notes.md", gets only the favorites step.
                deleteArchiver(file, size);
            }
            // apk文件
            else if (fileName.matches("^.+\\.(apk)$"))
            {
                deleteApk(file, size);
            }
            // 文档
            else if (fileName.matches("^.+\\.(doc|docx|pdf|xls|xlsx|ppt|pptx|txt|epub)$"))
            {
                deleteDocument(file, size);
            }
            // 图片
            else if (fileName.matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$"))
            {
                deletePhoto(file, size);
            }
            // 音频
            else if (fileName.matches("^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$"))
            {
                deleteAudio(file, size);
            }
            // 视频
            else if (fileName.matches("^.+\\.(mp4|3gp|avi|mov|rm|rmvb|wmv|flv|mpg|mkv|mpeg)$"))
            {
                deleteVideo(file, size);
            }
            // Runs for every file whose path has no quote, whatever its type, so a removed
            // favorite is dropped even for unclassified files.
            deleteFavorites(file);
        }
    }

    /**
     * 删除收藏夹.
     * 
     * @param file
     */
    private void deleteFavorites(File file)
    {
        // A positive return means at least one favorite row matched this exact path. The favorites
        // count then drops by one no matter how many rows went.
        int del = sqlImpl.deleteFavorites(file.getAbsolutePath());
        if (del > 0)
        {
            favorites_count--;
        }
    }

    /**
     * 删除图片.
     * 
     * @param file
     */
    private void deletePhoto(File file, long size)
    {

        // The content resolver's delete returns the number of media store rows whose DATA column
        // equals the full path. Zero means the file was never indexed, so counters stay unchanged.
        int del = app
                .getBaseContext()
                .getContentResolver()
                .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "='"
                                + file.getAbsolutePath() + "'", null);
        if (del > 0)
        {
            photo_count--;
            photos_size -= size;
        }
    }

    /**
     * 删除apk文件.
     * 
     * @param file
     */
    private void deleteApk(File file, long size)
    {
        // APKs are tracked only in the app's own database, so the row count from sqlImpl alone
        // decides the adjustment.
        int del = sqlImpl.deleteAPK(file.getAbsolutePath());
        if (del > 0)
        {
            apks_count--;
            apks_size -= size;
        }
    }

    /**
     * 删除文档.
     * 
     * @param file
     */
    private void deleteDocument(File file, long size)
    {
        // Same pattern as APKs: one database delete, and on success one count and the file's size
        // are taken off the document totals.
        int del = sqlImpl.deleteDocument(file.getAbsolutePath());
        if (del > 0)
        {
            documents_count--;
            documents_size -= size;
        }
    }

    /**
     * 删除压缩包.
     * 
     * @param file
     */
    private void deleteArchiver(File file, long size)
    {
        // Archive rows are matched by full path too. The totals drop once per file, however many
        // rows were removed.
        int del = sqlImpl.deleteArchiver(file.getAbsolutePath());
        if (del > 0)
        {
            archives_count--;
            archives_size -= size;
        }
    }

    /**
     * 删除视频.
     * 
     * @param file
     */
    private void deleteVideo(File file, long size)
    {
        // Videos can be recorded both in the media store and in the app's own table, so both are
        // cleaned.
        int del = app
                .getBaseContext()
                .getContentResolver()
                .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "='"
                                + file.getAbsolutePath() + "'", null);
        if (del > 0)
        {
            video_count--;
            videos_size -= size;
        }
        // The counter is lowered at most once per file. With del=1 and del2=1 it drops once,
        // through the first branch. With del=0 and del2=1 it drops once here. With both zero it
        // does not change.
        int del2 = sqlImpl.deleteVideo(file.getAbsolutePath());
        if (del2 > 0 && del <= 0)
        {
            video_count--;
            videos_size -= size;
        }
    }

    /**
     * 删除音乐.
     * 
     * @param file
     */
    private void deleteAudio(File file, long size)
    {
        // Audio is cleaned only in the media store, not in the app's own database.
        int del = app
                .getBaseContext()
                .getContentResolver()
                .delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "='"
                                + file.getAbsolutePath() + "'", null);
        if (del > 0)
        {
            music_count--;
            musics_size -= size;
        }
    }

    /**
     * Empties a tree depth-first; the caller removes the directory itself. Each subdirectory is
     * emptied before it is removed, and the database is updated only for plain files that were
     * actually deleted. Failures inside the tree do not raise failedCount.
     */
    private void delete(File file)
    {
        // The stop flag is checked on entry and before each child, so a stop request ends
        // recursion at every level without removing more.
        if (file != null && !isStop)
        {
            if (file.isDirectory())
            {
                File[] files = file.listFiles();
                if (files != null)
                {
                    for (File file2 : files)
                    {
                        // The return exits only this level. Callers above check the same flag on
                        // their next step and also stop.
                        if (isStop)
                            return;
                        if (file2 != null)
                        {
                            if (file2.isDirectory())
                            {
                                // Recursion depth follows the folder nesting. The inner folder is
                                // emptied before this level tries to remove it.
                                delete(file2);
                                if (file2.delete())
                                {
                                    if (deleteListener != null)
                                    {
                                        deleteListener.deleteName(file2
                                                .getAbsolutePath());
                                    }
                                }
                            }
                            else
                            {
                                // The size is captured before deletion so deleleDB can subtract
                                // the real byte count.
                                long size = file2.length();
                                if (file2.delete())
                                {
                                    deleleDB(file2, size);
                                    if (deleteListener != null)
                                    {
                                        deleteListener.deleteName(file2
                                                .getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // A plain file passed in directly is handled too, although run() calls this method
                // only for directories.
                long size = file.length();
                if (file.delete())
                {
                    deleleDB(file, size);
                    if (deleteListener != null)
                    {
                        deleteListener.deleteName(file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * The flag set here is read between items by run() and delete(). Setting it does not undo
     * files already removed.
     */
    @Override
    public void setStop(boolean isStop)
    {
        this.isStop = isStop;
    }
}
