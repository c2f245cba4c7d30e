/*
 * Downloads one file from Inote.needUpdateAppURL into the external-storage sdwoa folder, and
 * blocks a second download of the same file name while one is running. download() checks storage,
 * network and the shared downloading list, then starts a DownloadAsyncTask with the application
 * context and the file name. The task streams the response into a temporary file and records each
 * percentage in an AtomicInteger. When notifications are wanted, an UpdateThread reads that value
 * every 500 ms and redraws a progress notification. onPostExecute renames the temporary file, then
 * opens the package installer or sends a finish broadcast, and always frees the file name and the
 * notification slot.
 */
package com.quararex.inote.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaikuDownloader {

    /**
     * File names whose download is under way. download() adds a name before its task starts and
     * the end of onPostExecute removes it, on success or failure. Until then, a repeat request for
     * the same name only shows a toast.
     */
    public static ArrayList<String> downloading = new ArrayList<String>();

    /**
     * title becomes the task tag, and needNotify becomes its needInstall flag, which controls both
     * the progress notification and whether the finished file is opened for installation. The URL
     * always comes from Inote.needUpdateAppURL, not from software.
     */
    public static void download(final String title, final SoftWare software, Context context, boolean needNotify) {
        software.setSoftstate(2);
        software.setAppDownPath(Inote.appPath);
        software.setAppName(context.getResources().getString(R.string.title_main));
        Context mContext = context;
        
        if (software.getSoftstate() != 1) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(mContext, R.string.rc_nosdcardOrProtocted, Toast.LENGTH_LONG).show();
            } else {
                String appDownPath = software.getAppDownPath();
                // The name is the text after the last '/' of the path set from Inote.appPath just
                // above. For example, "/a/b/app.apk" gives "app.apk". With no slash, lastIndexOf
                // returns -1, so the +1 yields index 0 and the whole path is used.
                String mFileName = appDownPath.substring(appDownPath.lastIndexOf("/") + 1);
                
                // A finished copy with this name is deleted before the duplicate check below, so
                // the later rename does not meet an old file.
                if (mFileName != null && AppUtil.judgeFileExist(mContext, mFileName)) {
                    File appfile = IOUtil.getExternalFile("sdwoa/" + mFileName);
                    appfile.delete();
                }
                
                // No new task is created while a task for this name is still registered.
                if (downloading.contains(mFileName)) {
                    Toast.makeText(mContext, R.string.rc_downloading, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                ConnectivityManager cm = (ConnectivityManager) (mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // Only a null active network is rejected here. A network that exists but is not
                // yet connected still lets the download start.
                if (ni == null) {
                    Toast.makeText(mContext, R.string.rc_no_network, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The name is registered before execute(), so taps that arrive before the task
                    // runs are already refused.
                    downloading.add(mFileName);
                }
                
                String url = Inote.needUpdateAppURL;

                // The task keeps the application context rather than the caller's. onPostExecute
                // uses it for the notification, toasts, the installer activity and the broadcast.
                DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext.getApplicationContext(), title, software.getAppid(), software.getAppName(),
                        mFileName, needNotify);
                downloadTask.execute(url);
            }
        }
    }

    /**
     * doInBackground takes the URL as its only parameter and returns whether the whole body was
     * stored. Progress values are integer percentages.
     */
    final static class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
        private static final int DOWNLOAD_BUFFER_SIZE = 4096;
        private static final int MAX_PROGRESS = 100;
        private static final int CONNECTTIMEOUT = 30000;
        private static final int READTIMEOUT = 30000;
        private String mAppName;
        private Notification mNotification;
        /**
         * Latest percentage. onProgressUpdate writes it on the UI thread, while UpdateThread and
         * onPostExecute read it, hence the atomic holder.
         */
        private AtomicInteger ratio = new AtomicInteger(0);
        private String mFileName;
        private String mTag;
        private String mAppId;
        private Context mContext;
        /**
         * Lock for notifyId and notifyCount, which all tasks share.
         */
        private static Object sync_obj = new Object();
        private NotificationManager nm;
        private int mNotifyId;
        private boolean needInstall;
        /**
         * notifyId is the next notification id to hand out, and notifyCount is the number of tasks
         * built but not yet finished. Ids restart at 0 whenever the count has dropped to zero. For
         * example, two overlapping tasks get ids 0 and 1, and a later lone task gets 0 again.
         */
        private static int notifyId = 0;
        private static int notifyCount = 0;
        /**
         * Created for every task but started only when needInstall is true. An unstarted thread
         * reports isAlive() false in onPostExecute.
         */
        private UpdateThread mUpdateThread;

        DownloadAsyncTask(Context context, String tag, String appId, String appName, String fileName, boolean needInstall) {
            mContext = context;
            mTag = tag;
            mAppId = appId;
            mAppName = appName;
            mFileName = fileName;
            this.needInstall = needInstall;
            synchronized (sync_obj) {
                if (notifyCount == 0) {
                    notifyId = 0;
                }
                mNotifyId = notifyId++;
                notifyCount++;
            }
            mUpdateThread = new UpdateThread();

        }

        
        @Override
        protected void onPreExecute() {
            // With needInstall false, nm and mNotification stay null, and every later use of them
            // sits behind the same flag.
            if (needInstall) {    
                nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                long when = System.currentTimeMillis();
                mNotification = new Notification(android.R.drawable.stat_sys_download, mContext.getString(R.string.rc_downloading), when);
                mNotification.icon = android.R.drawable.stat_sys_download;

                // The ongoing flag keeps the notification from being dismissed during the
                // download. onPostExecute overwrites the flags with auto-cancel.
                mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                Intent intent = new Intent();
                mNotification.contentIntent = PendingIntent.getActivity(Inote.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Custom layout. UpdateThread fills its progress bar and text, and onPostExecute
                // rewrites them with the result.
                mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.update_file_download_notification);
                mNotification.contentView.setTextViewText(R.id.rc_title, mAppName);
                nm.notify(mNotifyId, mNotification);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            HttpURLConnection conn = null;
            try {
                // params[0] is the URL passed to execute() in download().
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTTIMEOUT);
                conn.setReadTimeout(READTIMEOUT);
                // Any other status leaves result false, and no file is created.
                if (conn.getResponseCode() == 200) {
                    // getContentLength returns -1 when the server sends no length. In that case no
                    // progress is published, and the final size check cannot apply.
                    int fileLength = conn.getContentLength();
                    // Data is written to a temporary file named after the target plus ".xxx",
                    // which onPostExecute renames. A leftover from an earlier attempt is deleted
                    // first.
                    File file = IOUtil.getExternalFile("sdwoa/" + mFileName + ".xxx");
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                    int count = 0;
                    int counts = 0;
                    FileOutputStream out = new FileOutputStream(file);
                    InputStream input = null;
                    try {
                        input = conn.getInputStream();
                        // The refresher starts only after the response stream has opened.
                        if (needInstall) {
                            mUpdateThread.start();
                        }
                        while ((count = input.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            counts += count;
                            if (fileLength > 0) {
                                // counts * 100 is computed in long so it cannot overflow int past
                                // about 21 MB. For example, 2,000,000 of 8,000,000 bytes gives
                                // 200,000,000 / 8,000,000 = 25.
                                publishProgress((int) (counts * 100L / fileLength));
                            }
                        }
                    } finally {
                        // Both streams are closed even if writing fails. The nested finally still
                        // closes the input if closing the output throws.
                        try {
                            out.close();
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                        }
                    }
                    // Success means every advertised byte arrived. If the length was unknown (-1),
                    // any body that ended without an exception counts as success. A short body,
                    // such as 3,000 of 4,096 bytes, leaves result false.
                    if (fileLength < 0 || counts == fileLength) {
                        result = true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnects in every outcome, including exceptions and non-200 responses.
                if (conn != null) { 
                    conn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops the refresher and waits for it to exit before the final update, so a late
            // notify from it cannot overwrite the result text.
            if(mUpdateThread.isAlive()) {
                mUpdateThread.interrupt();
                try {
                    mUpdateThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt status of the UI thread, which join() cleared.
                    Thread.currentThread().interrupt();
                }
            }
            if (needInstall) {
                // The final view hides the bar, shows the last recorded percentage and puts the
                // outcome text in the paused field.
                mNotification.contentView.setViewVisibility(R.id.rc_progress_bar, View.GONE);
                mNotification.contentView.setTextViewText(R.id.rc_progress_text, ratio.get() + "%");
                mNotification.contentView.setViewVisibility(R.id.rc_paused_text, View.VISIBLE);
                if (result) {
                    mNotification.tickerText = mContext.getString(R.string.rc_download_success);
                    mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_success));
                } else {
                    mNotification.tickerText = mContext.getString(R.string.rc_download_fail);
                    mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_fail));
                }
                // Assignment replaces the ongoing flag, so the notification becomes dismissible.
                mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                nm.notify(mNotifyId, mNotification);
            }

            if(result) {
                // The temporary ".xxx" file written by doInBackground.
                File appfile = IOUtil.getExternalFile("sdwoa/" + mFileName + ".xxx");
                if (appfile != null && mFileName != null) {
                    try {
                        File renameFile = IOUtil.getExternalFile("sdwoa/" + mFileName);
                        // Removes any existing final file so the rename can take its name.
                        if (renameFile != null && renameFile.exists()) {
                            renameFile.delete();
                        }
                        appfile.renameTo(IOUtil.getExternalFile("sdwoa/" + mFileName));
                        appfile.delete();
                        if (needInstall) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);        
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setDataAndType(Uri.parse("file://" + renameFile.getPath()), "application/vnd.android.package-archive");    
                            mContext.startActivity(intent);
                        }
                        else {
                            mContext.sendBroadcast(new Intent("com.sdo.note.app.download.finish"));
                        }

                    } catch (Exception e) {
                        // Errors during the rename or launch are reported by a toast only when
                        // needInstall is set. Otherwise they pass silently.
                        if (needInstall) {
                            Toast.makeText(mContext, R.string.upgrade_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } 
            }
            else {
                if (needInstall) {
                    Toast.makeText(mContext, R.string.upgrade_error, Toast.LENGTH_LONG).show();
                }
            }

            if (needInstall) {
                // The progress notification is cancelled in every outcome, right after the result
                // was posted.
                nm.cancel(mNotifyId);
            }

            // Released on success and failure alike, so a later download of this name can start.
            downloading.remove(mFileName);

            // Lets the id counter return to 0 once the last running task ends.
            synchronized (sync_obj) {
                notifyCount--;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage published by doInBackground.
            ratio.set(values[0]);
        }

        /**
         * Redraws the notification from ratio every 500 ms. The loop ends when ratio exceeds
         * MAX_PROGRESS or when the sleep is interrupted, which onPostExecute does.
         */
        final class UpdateThread extends Thread {
            public void run() {
                int curProgress = ratio.get();
                while (curProgress <= MAX_PROGRESS) {
                    mNotification.contentView.setProgressBar(R.id.rc_progress_bar, MAX_PROGRESS, curProgress, false);
                    mNotification.contentView.setTextViewText(R.id.rc_progress_text, curProgress + "%");
                    nm.notify(mNotifyId, mNotification);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                    curProgress = ratio.get();
                }   
            }
        }
        

    }

}
