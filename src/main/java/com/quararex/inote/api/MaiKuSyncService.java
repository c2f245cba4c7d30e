/*
 * Runs one two-way note sync per start intent on the IntentService worker thread. onHandleIntent
 * reads the trigger flags and calls syncTask, which uploads local category, note and attachment
 * changes through MaiKuHttpApiV2, compares server metadata versions with the local ones from
 * MaiKuStorageV2 to download changed notes, and then prunes local notes and categories the server
 * no longer lists. Notifications are built once in onCreate and updated by small Runnables on a
 * one-thread executor, so updates run in submission order, off the sync thread. The static alive
 * flag, cleared in onDestroy, is checked inside every loop to abort. The counters totalChangeCount
 * and currentCount drive the progress bar.
 */
package com.quararex.inote.api;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.OutSizeDialogActivity;
import com.quararex.inote.control.AttachNotificationListener;
import com.quararex.inote.control.AuthListener;
import com.quararex.inote.exception.ApiRequestErrorException;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AuthListener that syncTask registers with HttpManager. It also acts as the
 * AttachNotificationListener handed to the attachment upload calls, whose progress callbacks land
 * in the three listener methods at the end.
 */
public class MaiKuSyncService extends IntentService implements AuthListener,AttachNotificationListener{

	/**
	 * Set true when a sync starts and cleared only in onDestroy; while it is true, onHandleIntent
	 * ignores further intents.
	 */
	public static boolean isSyncing = false;
	
	/**Notification Progress Max*/
	private static final int MAX_PROGRESS = 100;
	
	/**
	 * Action of every progress broadcast; the "key" extra names the stage, for example
	 * "servie_begin", "s_category", "servie_note_10_count" or "servie_end".
	 */
	public static final String SYNC_BROADCAST_KEY = "com.sdo.note.sync";
	/**
	 * Status values handed to sendNotifaction: syncTask starts at START, moves to FINISH once work
	 * begins, and drops to FAIL when there is no connection, when the 302 check trips, or when the
	 * metadata arrays are missing.
	 */
	public static final int MESSAGE_SYNC_FINISH = 0 ;
	public static final int MESSAGE_SYNC_START = 1 ;
	public static final int MESSAGE_SYNC_FAIL = 2 ;
	/**
	 * Server free space read before the attachment updates; postAttach adds back the size of each
	 * attachment it deletes remotely.
	 */
	public static long sizeRemain = 0l;
	private Notification mAttachNotification;
	private Notification mSyncNotifaction;
	private Notification statusfail;
	private Notification statusNoSpace;
	private Notification mSyncOutSizeNotification;
	private SharedPreferences mPreferences;
	/**
	 * Quota snapshot taken before syncing (remain_quota below zero). While true, new notes and new
	 * or changed attachments are not uploaded and are counted as failures. The finally block
	 * compares it with a fresh reading.
	 */
	private boolean mIsOutofSize;
	/**
	 * When set, the step texts of InitNotification are skipped, and the finish notification is
	 * shown even if no item changed.
	 */
	private boolean mIsReSync;
	/**
	 * The sync helper methods also return this value when alive turns false, and syncTask returns
	 * at once on it.
	 */
	public static final int FileTooLarge = -1;
	/**
	 * The server's subCode of a refused upload reaches AttachSpaceNotification as -1 or -2, so
	 * these two values must stay as they are.
	 */
	public static final int NoEnoughSpace = -2;
	/**
	 * Id of the main sync progress notification, shared by InitNotification,
	 * NoteCateStatusNotification and sendNotifaction.
	 */
	int notificationId = 878;
	/**
	 * Set from the intent. A server-triggered run shows no sync notifications, reads metadata
	 * through getSyncMetaDate, and stores serverLastTime at the end.
	 */
	boolean isByServceAuto = false;
	boolean isSyncByNormalAuto = false;
	boolean isSyncByAction = false;
	/**
	 * Id of the attachment progress notification; CancelNotification removes it after each
	 * attachment loop.
	 */
	private int mNotifyId = 889;
	/**
	 * The failure and success ids are both 890, so an attachment summary and an attachment failure
	 * notice replace each other on screen.
	 */
	private int mNotifyUpdateFailId = 890;
	private int mNotifyUpdateSuccessId = 890;
	/**
	 * Cancelled in onCreate so a no-space notice left from an earlier run disappears when a new
	 * service instance starts.
	 */
	private int mNotifySpaceFailId = 900;
	
	/**
	 * Sum of local pending changes plus remote notes whose version changed. It leaves out changed
	 * attachments and notes pending permanent deletion.
	 */
	private int totalChangeCount;
	/**
	 * Items processed so far. It is reset to 0 just before postCategory, so the increments made
	 * earlier in updateAttaths are dropped from the progress bar.
	 */
	private int currentCount;
	private NotificationManager mNotificationManager;
	private String syncFormat;
	/**
	 * "(index/size) " prefix and current file name. They are written on the sync thread and read
	 * by the attachment Runnables on the executor thread.
	 */
	private String attachUploadFormat;
	private String currentFileName;
	private long serverLastTime = 0l;
	/**
	 * Resource id of a platform notification background found by name; getIdentifier gives 0 when
	 * absent, and then every layout keeps its own background.
	 */
	int notification_item_background_colorID = 0;
	/**
	 * True while a sync runs. onDestroy sets it false, and every loop in syncTask and its helpers
	 * checks it to stop early.
	 */
	public static boolean alive = false;
	

	/**
	 * Type codes passed with the listener to the attachment upload calls and echoed back in
	 * refreshAttachNotification and failAttachNotification.
	 */
	public static final int UPDATE = 2;
    public static final int ADD = 1 ;
	
	/**
	 * Message codes understood by handler; ADD and UPDATE both end in a SuccessRunnable.
	 */
	private final int CANCEL_NOTIFY_ORDER = 1;
	private final int ATTACH_ADD_NOTIFY_ORDER = 2;
	private final int ATTACH_UPDATE_NOTIFY_ORDER = 3;
	/**
	 * Created in onCreate with a single thread, so notification Runnables never overlap. It is
	 * shut down at the end of syncTask and again in onDestroy.
	 */
	private ExecutorService executorService;
	
	/**
	 * Runs on the IntentService worker thread. Because isSyncing is static and cleared only in
	 * onDestroy, an intent that arrives while it is set is dropped without a sync.
	 */
	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		if(!MaiKuSyncService.isSyncing){
			isByServceAuto = intent.getBooleanExtra("isByServceAuto", false);
			if(isByServceAuto){
				// The server timestamp is read only for server-triggered runs; syncTask later
				// stores it when it is above 0.
				serverLastTime = intent.getLongExtra("serverSyncLastTime", 0l);
			}
			isSyncByNormalAuto = intent.getBooleanExtra("isByNormalAuto", false);
			isSyncByAction = intent.getBooleanExtra("isByAction", false);
			mIsReSync = intent.getBooleanExtra("isResync", false);
			// Both flags are raised before syncTask, because every loop inside it checks alive.
			MaiKuSyncService.isSyncing = true;
			MaiKuSyncService.alive = true;
			syncTask();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		executorService = Executors.newFixedThreadPool(1);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// API levels below 9 look up the legacy row drawable name; newer ones look up
		// notification_bg.
		if (Build.VERSION.SDK_INT < 9) 
		{
			notification_item_background_colorID = getResources().getIdentifier("notification_row_legacy_bg", "drawable", "android");
		} 
		else 
		{
			notification_item_background_colorID = getResources().getIdentifier("notification_bg", "drawable", "android");
		}
		mAttachNotification = new Notification(android.R.drawable.stat_sys_upload, "开始上传附件", System.currentTimeMillis());
		mAttachNotification.icon = android.R.drawable.stat_sys_upload;
		mAttachNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mAttachNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		mAttachNotification.contentIntent = contentIntent;
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.sync_all_note_action);
		if(notification_item_background_colorID > 0){
			remoteViews.setInt(R.id.synLayout, "setBackgroundResource", notification_item_background_colorID);
		}
		mAttachNotification.contentView = remoteViews;
		
		mSyncNotifaction = new Notification(R.drawable.icon_status, "同步笔记", System.currentTimeMillis());
		mSyncNotifaction.flags |= Notification.FLAG_ONGOING_EVENT;
		mSyncNotifaction.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent1 = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		mSyncNotifaction.contentIntent = contentIntent1;
		RemoteViews remoteViews1 = new RemoteViews(this.getPackageName(), R.layout.sync_all_note_action);
		if(notification_item_background_colorID > 0){
			remoteViews1.setInt(R.id.synLayout, "setBackgroundResource", notification_item_background_colorID);
		}
		mSyncNotifaction.contentView = remoteViews1;
		mSyncOutSizeNotification = new Notification(
				R.drawable.icon,
				this.getResources().getText(R.string.out_of_zone_size_notification),
				System.currentTimeMillis());
		mSyncOutSizeNotification.flags = Notification.FLAG_ONGOING_EVENT |Notification.FLAG_AUTO_CANCEL;
		Intent mIntent = new Intent(this,OutSizeDialogActivity.class);
		PendingIntent mPIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mSyncOutSizeNotification.setLatestEventInfo(this, this.getString(R.string.maiku_prompt), this.getString(R.string.out_of_zone_size_notification), mPIntent);
		
		// statusfail and statusNoSpace use the same layout with separate RemoteViews; only
		// statusfail makes rc_info visible.
		statusfail = new Notification();
		statusNoSpace = new Notification();
		RemoteViews downloadNotificationView = new RemoteViews(this.getPackageName(),
				R.layout.sync_upload_attach_state_notifaction);
		downloadNotificationView.setViewVisibility(R.id.rc_info,
				View.VISIBLE);
		if (notification_item_background_colorID > 0) {
			downloadNotificationView.setInt(R.id.synUploadLayout,
					"setBackgroundResource",
					notification_item_background_colorID);
		}
		statusfail.contentView = downloadNotificationView;
		statusfail.flags = Notification.FLAG_AUTO_CANCEL;
		statusfail.flags |= Notification.FLAG_ONGOING_EVENT;
		statusfail.icon = R.drawable.icon_status;
		PendingIntent contentNoIntent = PendingIntent.getActivity(this, 0,new Intent(), 0);
		statusfail.contentIntent = contentNoIntent;
		
		RemoteViews downloadSpaceNotificationView = new RemoteViews(this.getPackageName(),
				R.layout.sync_upload_attach_state_notifaction);
		if (notification_item_background_colorID > 0) {
			downloadSpaceNotificationView.setInt(R.id.synUploadLayout,
					"setBackgroundResource",
					notification_item_background_colorID);
		}
		statusNoSpace.contentView = downloadSpaceNotificationView;
		statusNoSpace.flags = Notification.FLAG_AUTO_CANCEL;
		statusNoSpace.flags |= Notification.FLAG_ONGOING_EVENT;
		statusNoSpace.icon = R.drawable.icon_status;
		PendingIntent contentNoIntent1 = PendingIntent.getActivity(this, 0,new Intent(), 0);
		statusNoSpace.contentIntent = contentNoIntent1;
		// Clears a stale no-space notice before any new upload can post one.
		mNotificationManager.cancel(mNotifySpaceFailId);
		// Queues step 0 ("start sync" text) so the sync notification appears before syncTask runs.
		executorService.execute(new InitNotification(0));
	}

	public MaiKuSyncService() {
		// Name given to the IntentService worker thread.
		super("maiku");
	}

	/**
	 * Handler bound to the thread that constructs the service. CANCEL_NOTIFY_ORDER removes the
	 * main notification; both attachment codes queue a SuccessRunnable on the executor.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CANCEL_NOTIFY_ORDER:
					mNotificationManager.cancel(notificationId);
					break;
				case ATTACH_ADD_NOTIFY_ORDER:
				case ATTACH_UPDATE_NOTIFY_ORDER:
					executorService.submit(new SuccessRunnable(msg.what));
					break;
			}
		}
	};
	

	/**
	 * Sets the main notification's ticker and title for one init step from 0 to 4 and posts it.
	 * Any other step reposts the previous syncFormat text. It locks mSyncNotifaction because
	 * sendNotifaction edits the same object from the sync thread.
	 */
	class InitNotification implements Runnable {

		private int step;

		public InitNotification(int step) {
			this.step = step;
		} 

		@Override
		public void run() {
			synchronized (mSyncNotifaction) {
			if (step == 0) {
				syncFormat = getString(R.string.start_sync_notifaction);
			} else if (step == 1) {
				syncFormat = getString(R.string.initializing_local_and_cloud_data);
			} else if (step == 2) {
				syncFormat = getString(R.string.initializing_local);
			} else if (step == 3) {
				syncFormat = getString(R.string.initializing_cloud_data);
			} else if (step == 4) {
				syncFormat = getString(R.string.sync_local_and_cloud_data);
			}
			mSyncNotifaction.tickerText = syncFormat;
			mSyncNotifaction.contentView.setTextViewText(R.id.rc_title,syncFormat);
			mNotificationManager.notify(notificationId, mSyncNotifaction);
			}
		}
	}
	
	/**
	 * Redraws the shared progress bar from totalChangeCount and currentCount, hiding the bar while
	 * currentCount is 0. Callers post it only when isUpdateNoteNotification allows, to limit
	 * notification traffic.
	 */
	class NoteCateStatusNotification implements Runnable{

		@Override
		public void run() {
			synchronized (mSyncNotifaction) {
			if(currentCount==0){
				mSyncNotifaction.contentView.setViewVisibility(R.id.rc_progress_bar, View.GONE);
				mSyncNotifaction.contentView.setTextViewText(
						R.id.rc_title,
						"正在开始同步笔记");
			}else{
				mSyncNotifaction.contentView.setViewVisibility(R.id.rc_progress_bar, View.VISIBLE);
				mSyncNotifaction.contentView.setProgressBar(R.id.rc_progress_bar, totalChangeCount, currentCount, false);
			}
			// Percent as a double, for example 3 of 12 items gives 3*100.0/12 = 25.0, which
			// StringUtil.percentage formats for the text view.
			String precent = StringUtil.percentage(currentCount*100.0/totalChangeCount);
			mSyncNotifaction.contentView.setTextViewText(
					R.id.rc_progress_text, 
					precent+"%");
			mSyncNotifaction.contentView.setTextViewText(R.id.rc_title,"同步笔记中..." );
			mNotificationManager.notify(notificationId, mSyncNotifaction);
			}
		}
		
	}

	class CancelNotification implements Runnable{

		@Override
		public void run() {
			mNotificationManager.cancel(mNotifyId);
		}
		
	}
	
	/**
	 * Applies one upload progress callback (0 to MAX_PROGRESS) to the attachment notification,
	 * with the "(i/n) " prefix and the file name in the title.
	 */
	class AttachProgressNotification implements Runnable{

		private int progress;
		private int type;
		
		public AttachProgressNotification(int type,int progress) {
			this.type = type;
			this.progress = progress;
		}

		@Override
		public void run() {
			mAttachNotification.contentView.setProgressBar(
					R.id.rc_progress_bar, MAX_PROGRESS, progress, false);
			mAttachNotification.contentView.setTextViewText(
					R.id.rc_progress_text, 
					progress+"%");
			if(type == ADD){
				mAttachNotification.contentView.setTextViewText(R.id.rc_title,"正在上传 "+attachUploadFormat+currentFileName);
			} else if(type == UPDATE){
				mAttachNotification.contentView.setTextViewText(R.id.rc_title,"正在更新 "+attachUploadFormat+currentFileName);
			}
			
			mNotificationManager.notify(mNotifyId, mAttachNotification);
		}
		
	}
	
	/**
	 * Posted once per attachment loop, before the first upload, so the notification shows the file
	 * name before any progress arrives.
	 */
	class AttachStartProgressNotification implements Runnable{
		private int type;
		
		public AttachStartProgressNotification(int type) {
			this.type = type;
		}
		@Override
		public void run() {
			if(type == UPDATE){
				mAttachNotification.contentView.setTextViewText(R.id.rc_title,"正在更新"+attachUploadFormat+currentFileName);
			}else if(type == ADD){
				mAttachNotification.contentView.setTextViewText(R.id.rc_title,"正在上传"+attachUploadFormat+currentFileName);
			}
			mNotificationManager.notify(mNotifyId, mAttachNotification);
		}
		
	}
	
	/**
	 * Shows a per-file failure notice under mNotifyUpdateFailId; a type other than ADD or UPDATE
	 * posts nothing.
	 */
	class AttachFailNotification implements Runnable{

		private int type;
		private String name;
		
		public AttachFailNotification(int type,String name) {
			this.type = type;
			this.name = name;
		}
		
		@Override
		public void run() {
			if(type == ADD){
				statusfail.flags=Notification.FLAG_AUTO_CANCEL;
				statusfail.contentView.setTextViewText(R.id.rc_description, name+"附件上传失败 ");
				mNotificationManager.notify(mNotifyUpdateFailId, statusfail);
			} else if(type == UPDATE){
				statusfail.flags=Notification.FLAG_AUTO_CANCEL;
				statusfail.contentView.setTextViewText(R.id.rc_description, name+"附件更新失败 ");
				mNotificationManager.notify(mNotifyUpdateFailId, statusfail);
			}
		}
		
	}
	
	/**
	 * Maps FileTooLarge and NoEnoughSpace to their string resources; any other type posts nothing.
	 */
	class AttachSpaceNotification implements Runnable{
		private int type;
		
		public AttachSpaceNotification(int type) {
			this.type = type;
		}
		
		@Override
		public void run() {
			if(type == FileTooLarge){
				statusNoSpace.flags=Notification.FLAG_AUTO_CANCEL;
				statusNoSpace.contentView.setTextViewText(R.id.rc_description, getString(R.string.file_too_large));
				mNotificationManager.notify(mNotifySpaceFailId, statusNoSpace);
			}else if(type == NoEnoughSpace){
				statusNoSpace.flags=Notification.FLAG_AUTO_CANCEL;
				statusNoSpace.contentView.setTextViewText(R.id.rc_description, getString(R.string.no_enough_space));
				mNotificationManager.notify(mNotifySpaceFailId, statusNoSpace);
			}
		
		}
		
	}
	
	/**
	 * Builds a fresh summary notification for an attachment batch. The static
	 * MaiKuHttpApiV2.isUpdateFailed flag selects the completed or failed text, and every branch
	 * resets it to false so the next batch starts clear.
	 */
	class SuccessRunnable implements Runnable{
		private int what;
		public SuccessRunnable(int what) {
			this.what = what;
		}
		@Override
		public void run() {
			Notification mSuccessNotification = new Notification(R.drawable.icon_status, "同步附件", System.currentTimeMillis());
			mSuccessNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mSuccessNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			PendingIntent contentIntent = PendingIntent.getActivity(MaiKuSyncService.this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			mSuccessNotification.contentIntent = contentIntent;
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.sync_upload_attach_state_notifaction);
			if (notification_item_background_colorID > 0) 
			{
				remoteViews.setInt(R.id.synUploadLayout, "setBackgroundResource", notification_item_background_colorID);
			}
			mSuccessNotification.contentView = remoteViews;
			// ATTACH_ADD_NOTIFY_ORDER selects the upload texts; any other code selects the update
			// texts.
			if(what==ATTACH_ADD_NOTIFY_ORDER){
				if (!MaiKuHttpApiV2.isUpdateFailed) {
					mSuccessNotification.contentView.setTextViewText(R.id.rc_description, "附件上传已完成");
					mNotificationManager.notify(mNotifyUpdateSuccessId, mSuccessNotification);
					MaiKuHttpApiV2.isUpdateFailed = false;
				} else {
					mSuccessNotification.contentView.setTextViewText(R.id.rc_description, "附件上传失败");
					mNotificationManager.notify(mNotifyUpdateSuccessId, mSuccessNotification);
					MaiKuHttpApiV2.isUpdateFailed = false;
				}
        	}else{
        		if (!MaiKuHttpApiV2.isUpdateFailed) {
					mSuccessNotification.contentView.setTextViewText(R.id.rc_description, "附件更新已完成");
					mNotificationManager.notify(mNotifyUpdateSuccessId, mSuccessNotification);
					MaiKuHttpApiV2.isUpdateFailed = false;
				} else {
					mSuccessNotification.contentView.setTextViewText(R.id.rc_description, "附件 更新失败");
					mNotificationManager.notify(mNotifyUpdateSuccessId, mSuccessNotification);
					MaiKuHttpApiV2.isUpdateFailed = false;
				}
        	}
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HttpManager.setAuthListener(null);
		MaiKuSyncService.isSyncing = false;
		MaiKuSyncService.alive = false;
		try{
			executorService.shutdownNow();
			executorService = null;
		}catch(Exception e){
		}
		if(mNotificationManager!=null){
			mNotificationManager.cancel(notificationId);
			mNotificationManager.cancel(mNotifyUpdateSuccessId);
			mNotificationManager.cancel(mNotifyId);
			mNotificationManager.cancel(mNotifyUpdateFailId);
		}
	}

	/**
	 * Broadcasts a stage name under the "key" extra with action SYNC_BROADCAST_KEY.
	 */
	private void sendMessage(String message) {
			Intent intent = new Intent(SYNC_BROADCAST_KEY);
			intent.putExtra("key",message);
			sendBroadcast(intent);
	}
	
	/**
	 * Updates the main notification for a status on the sync thread. It cancels everything if
	 * alive is false and shows nothing for server-triggered runs. START shows for user actions,
	 * and for normal-auto runs only once currentCount is above 0. FINISH first refreshes user
	 * info. FAIL removes the notification.
	 */
	private void sendNotifaction(int status){
		boolean isNeed = true;//是否需要显示更新
		if(!alive){
			mNotificationManager.cancel(notificationId);
			mNotificationManager.cancel(mNotifyUpdateSuccessId);
			mNotificationManager.cancel(mNotifyId);
			mNotificationManager.cancel(mNotifyUpdateFailId);
		}else{
			if(!isByServceAuto){
				synchronized (mSyncNotifaction) {
				if(status == MESSAGE_SYNC_START){
					syncFormat = getString(R.string.start_sync_notifaction);
					// On a fresh instance currentCount is still 0 at the START call, so a
					// normal-auto run shows nothing at that point.
					isNeed = (currentCount>0);
					if(isSyncByNormalAuto && isNeed){
							mSyncNotifaction.tickerText = syncFormat;
							mSyncNotifaction.contentView.setTextViewText(
									R.id.rc_title, 
									syncFormat);
							mNotificationManager.notify(notificationId, mSyncNotifaction);
						}else if(isSyncByAction){
							mSyncNotifaction.tickerText = syncFormat;
							mSyncNotifaction.contentView.setTextViewText(
									R.id.rc_title, 
									syncFormat);
							mNotificationManager.notify(notificationId, mSyncNotifaction);
						}
					
				}else if(status == MESSAGE_SYNC_FINISH){
					
					MaiKuHttpApiV2.updateUserInfo(MaiKuSyncService.this);
					syncFormat = getString(R.string.sync_notifaction_finish);
					mSyncNotifaction.contentView.setViewVisibility(R.id.rc_progress_bar, View.VISIBLE);
					mSyncNotifaction.contentView.setTextViewText(
							R.id.rc_title,
							"同步笔记"+currentCount+"篇" );
					mSyncNotifaction.tickerText = syncFormat;
					mSyncNotifaction.contentView.setViewVisibility(R.id.rc_progress_text, View.VISIBLE);
					isNeed = (currentCount>0);
					// The finished text is shown for a normal-auto run that changed something, for
					// a resync, or for a user action; other runs update the view but do not post
					// it.
					if(( isNeed && isSyncByNormalAuto) || mIsReSync){
						syncFormat = "同步完成";
						mSyncNotifaction.contentView.setTextViewText(
								R.id.rc_title,
								getString(R.string.sync_notifaction_finish) );
						mSyncNotifaction.tickerText = syncFormat;
						mNotificationManager.notify(notificationId, mSyncNotifaction);
					}else if(isSyncByAction){
						syncFormat = "同步完成";
						mSyncNotifaction.contentView.setTextViewText(
								R.id.rc_title,
								getString(R.string.sync_notifaction_finish) );
						mSyncNotifaction.tickerText = syncFormat;
						mNotificationManager.notify(notificationId, mSyncNotifaction);
					} 
					
				}else if(status == MESSAGE_SYNC_FAIL){
					syncFormat= getString(R.string.connection_error);
					mNotificationManager.cancel(notificationId);
				}
				}
			}
		}
		
	}
	/**
	 * Main sync, in order: connectivity and 302 checks, quota snapshot, attachment updates, server
	 * metadata, permanent deletions, category, note and attachment uploads, downloads of changed
	 * notes, pruning of notes and categories not on the server, and checksums. The finally block
	 * runs on every exit, including each early return.
	 */
	private void syncTask() {
		int status = MESSAGE_SYNC_START;
		try {
			// Without a connection the status becomes FAIL, and the finally block still runs its
			// alive branch.
			if(!Inote.isConnected()){
				status = MESSAGE_SYNC_FAIL;
			}else
			{
				boolean is302 = MaiKuHttpApiV2.validate302NetWork();
				if(is302){
					status = MESSAGE_SYNC_FAIL;
				}else if (alive) {
					MaiKuHttpApiV2.updateUserInfo(MaiKuSyncService.this);
					// A missing remain_quota key reads as 0, which counts as within quota.
					mIsOutofSize = mPreferences.getLong(
							"remain_quota" + Inote.getUserID(), 0) < 0;
					// From here, auth failures inside HttpManager reach resetAuth, until onDestroy
					// clears the listener.
					HttpManager.setAuthListener(MaiKuSyncService.this);
					sendNotifaction(status);
					// Status becomes FINISH before any work, so an exception thrown later leaves
					// FINISH in place, and finally still records the sync time.
					status = MESSAGE_SYNC_FINISH;
					sendMessage("servie_begin");
					if(!mIsReSync){
						executorService.execute(new InitNotification(1));
					}
					// All local pending lists are read once, before any upload; items changed
					// during the sync wait for the next run.
					List<Category> createCategoryList = MaiKuStorageV2
							.getCreateCategoryList();
					List<Category> deleteCategoryList = MaiKuStorageV2
							.getDeleteCategoryList();
					List<Category> updateCategoryList = MaiKuStorageV2
							.getUpdateCategoryList();
					List<Note> createNoteList = MaiKuStorageV2
							.getCreateNoteList();
					List<Note> recyleNoteList = MaiKuStorageV2
							.getRecyleNoteList();
					List<Note> updateNoteList = MaiKuStorageV2
							.getUpdateNoteList();
					List<Note> needDeleteNoteList = MaiKuStorageV2
							.getNeedDeleteNoteForeverNoteList();
					List<AttachFile> createAttachFileList = MaiKuStorageV2
							.getCreateAttachFileList();
					List<AttachFile> deleteAttachFileList = MaiKuStorageV2
							.getDeleteAttachFileList();
					List<AttachFile> updateAttachFileList = MaiKuStorageV2
							.getUpdateAttachFileList();
					if(!mIsReSync){
						executorService.execute(new InitNotification(2));
					}
					/* 取服务器剩余空间 */
					sizeRemain = MaiKuHttpApiV2.getRemainSpaceData();
					/* 更新附件 */
					int resultUpdate = updateAttaths(updateAttachFileList,sizeRemain);
					if(resultUpdate==FileTooLarge){
						return;
					}
					// For example, 2 new categories, 3 updated notes and 1 new attachment give 6;
					// remote notes to download are added later.
					totalChangeCount = createCategoryList.size() + deleteCategoryList.size() + updateCategoryList.size()
								+createNoteList.size() + recyleNoteList.size() + updateNoteList.size()
								+ createAttachFileList.size() + deleteAttachFileList.size();
					String metaDateStr = "";
					if(isByServceAuto){
						metaDateStr = MaiKuHttpApiV2.getSyncMetaDate();
					}else{
						metaDateStr = MaiKuHttpApiV2.getSyncManualMetaDate();
					}
					// A null response becomes "", and new JSONObject("") throws JSONException,
					// which ends the sync through the generic catch with status still FINISH.
					if(metaDateStr == null){
						metaDateStr = "";
					}
					
					if(!mIsReSync){
						executorService.execute(new InitNotification(3));
					}
					
					JSONObject dict = new JSONObject(metaDateStr);
					if(!mIsReSync){
						executorService.execute(new InitNotification(4));
					}
					// getJSONArray throws JSONException when a key is missing or is not an array,
					// which also leads to the generic catch.
					JSONArray noteMeta = dict.getJSONArray("metadata");
					JSONArray categoriesMeta = dict.getJSONArray("categories");
					if(noteMeta != null && categoriesMeta != null){
						// Permanent deletions run before any upload or download, so the downloads
						// later cannot restore those notes.
						int result = postDeleteNeedNote(
								needDeleteNoteList);
						if(result==FileTooLarge){
							return;
						}
						/* 本地需要更新的Notes和rids */
						List<String> needUpdateNoteList = new ArrayList<String>();
						List<String> allRidList = new ArrayList<String>();
						/* 已存在notes+rids */
						Map<String, String> notesRidandVersionByUserID = MaiKuStorageV2.getNotesRidandVersionByUserID();
						for(int i=0;i<noteMeta.length();i++){							
							if (alive) {
								JSONObject note = noteMeta.getJSONObject(i);
								String rid = note.getString("id");
								allRidList.add(rid);
								String version = note.getString("version");
								// 判断 version 是否发生变化
								if (!notesRidandVersionByUserID.containsKey(rid)) {
									needUpdateNoteList.add(rid);
								} else {
									if(!notesRidandVersionByUserID.get(rid).equals(version))
										needUpdateNoteList.add(rid);
								}
							} else {
								return;
							}
						}
						totalChangeCount += needUpdateNoteList.size();
						currentCount = 0;
						
						// Uploads run in a fixed order: categories, then notes, then attachments,
						// then removal of local deleted notes the server no longer lists.
						int resultCategory = postCategory(createCategoryList, deleteCategoryList,
								updateCategoryList);
						if(resultCategory==FileTooLarge){
							return;
						}
						// postNote adds the rids of notes it creates to allRidList, so the
						// permanent-delete pass below keeps them.
						int resultNote = postNote(createNoteList, recyleNoteList, updateNoteList,
								allRidList);
						if(resultNote==FileTooLarge){
							return;
						}
						int resultAttach = postAttach(createAttachFileList, deleteAttachFileList);
						if(resultAttach==FileTooLarge){
							return;
						}
						int resultDelete = postDeleteOverNote(noteMeta);
						if(resultDelete==FileTooLarge){
							return;
						}
						// Remote categories are mapped into the local database, and locally
						// created categories are appended, so the pruning below keeps them.
						List<Category> categoryList = MaiKuHttpApiV2.mapRemoteCategoryList2LocalDB(categoriesMeta,updateCategoryList);
						for(Category createCategory:createCategoryList){
							if (alive) {
								// 用本地库中新建的分类替换，以便与云端分类比较
								Category newCreateCategory = MaiKuStorageV2.getCategoryBy_ID(createCategory.get_ID());
								categoryList.add(newCreateCategory);
							} else {
								return;
							}
						}
						sendMessage("s_category");
						int current_count_download = 0;
						// Downloads each changed note. Error and Exception are both caught, so one
						// bad note does not stop the rest, and the counter in finally rises either
						// way.
						for(String rid:needUpdateNoteList){
							if (alive) {
								try {
									currentCount++;
									MaiKuHttpApiV2.getNoteRemote(rid,false);
									if(isUpdateNoteNotification(totalChangeCount, currentCount)){
										executorService.execute(new NoteCateStatusNotification());
									}
								} catch (Error e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally{
									current_count_download++;
									// Broadcasts after the 20th and 50th download and then at
									// every multiple of 50 (100, 150 and so on); the 50th matches
									// two tests but sends once.
									if((current_count_download==20||current_count_download==50||(current_count_download>0&&(current_count_download%50)==0))){
										Intent intent = new Intent(SYNC_BROADCAST_KEY);
										intent.putExtra("key","servie_note_10_count");
										sendBroadcast(intent);
									}
								}
							} else {
								return;
							}
						}
						// One closing broadcast after any download, so listeners refresh even when
						// the count hit no threshold.
						if(current_count_download>0){
							Intent intent = new Intent(SYNC_BROADCAST_KEY);
							intent.putExtra("key","servie_note_10_count");
							sendBroadcast(intent);
						}
						// Local notes whose rid is missing from the server list (plus the rids
						// added during uploads) are deleted for good.
						List<Note> needDeleteForeverNoteList = MaiKuStorageV2.getDeleteForeverNoteList(allRidList);
						for(Note note:needDeleteForeverNoteList){
							if (alive) {
								MaiKuStorageV2.deleteNoteByStatus(note,true);
							} else {
								return;
							}
						}
						
						List<Category>  localCategorys = MaiKuStorageV2.getSyncCategoryList();
						for(Category localCategory : localCategorys){
							if (alive) {
								// Membership uses Category.equals against the merged remote and
								// new-local list; each synced local category not found is deleted.
								if(!categoryList.contains(localCategory)){
									MaiKuStorageV2.deleteCategoryByStatus(localCategory,true);
								}
							} else {
								return;
							}
						}
						MaiKuStorageV2.generateNoteCheckSum();
					}else{
						status = MESSAGE_SYNC_FAIL;
					}
					// Runs the removal of local deleted notes again, after the downloads and
					// category pruning; its result is not checked.
					postDeleteOverNote(noteMeta);
				}else{
					return;
				}
				// The server timestamp is stored per user only for server-triggered runs that
				// carried a positive value.
				if(isByServceAuto && serverLastTime>0){
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MaiKuSyncService.this);
					String serviceUpdateLastTimeKeyByUserID = "serviceupdatelasttime_prefix" + Inote.getUserID();
					preferences.edit().putLong(serviceUpdateLastTimeKeyByUserID, serverLastTime).commit();
				}
			}
			
		} catch (NoHttpResponseException e) {
			Log.e("NoHttpResponseException", "NoHttpResponseException", e);
			if (Build.VERSION.SDK_INT == 14) {
				resetAuth();
			} else {
				Toast.makeText(getBaseContext(),
						R.string.server_no_http_response, Toast.LENGTH_LONG)
						.show();
			}
		} catch (ApiRequestErrorException e) {
			String errorCode = e.errorCode;
			if ("500".equals(errorCode)) {
				Toast.makeText(getBaseContext(), R.string.server_error_500,
						Toast.LENGTH_LONG).show();
			} else if ("JSON".equals(errorCode)) {
				Toast.makeText(getBaseContext(), R.string.sync_error,
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SQLiteDatabase.releaseMemory();
			if (alive) {
				if (status != MESSAGE_SYNC_FAIL) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MaiKuSyncService.this);
					String lastTimeKeyByUserID = "lastSyncTime_prefix" + Inote.getUserID();
					preferences.edit().putLong(lastTimeKeyByUserID, System.currentTimeMillis()).commit();
					//resetTimer
					Inote.instance.resetBgSyncAlarmService();
					
				}
				sendMessage("servie_end");
				try{
					executorService.shutdownNow();
				}catch(Exception e1){
				}
				MaiKuHttpApiV2.updateUserInfo(MaiKuSyncService.this);
				boolean mCurrentStatusIsOutofSize = mPreferences.getLong(
						"remain_quota" + Inote.getUserID(), 0) < 0;
				// XOR is true only when the quota state flipped during the sync; for example, a
				// reading of -5 before and 100 after requests a resync and skips the final
				// notification.
				if(mIsOutofSize ^ mCurrentStatusIsOutofSize){
					Intent intent = new Intent("com.sdo.note.resync");
					sendBroadcast(intent);
					return;
				}
				// Still over quota: the out-of-size broadcast goes out, and the dialog-opening
				// notification is posted under id 1.
				if (mIsOutofSize) {
					sendBroadcast(new Intent("com.sdo.note.outofsize"));
					mNotificationManager.notify(1, mSyncOutSizeNotification);
				}
				sendNotifaction(status);
				mNotificationManager.cancel(notificationId);
			} else {
				Inote.instance.stopBgSyncAlarmService();
				if(mNotificationManager!=null){
					mNotificationManager.cancel(mNotifyId);
					mNotificationManager.cancel(mNotifyUpdateSuccessId);
					mNotificationManager.cancel(mNotifyId);
					mNotificationManager.cancel(mNotifyUpdateFailId);
				}
				return;
			}
		}
	}


	/**
	 * Reached through HttpManager's auth callback and the API-level-14 no-response path; it logs
	 * the user out and shows an auth error toast.
	 */
	@Override
	public void resetAuth() {
		Inote.instance.loginOut();
		Toast.makeText(getBaseContext(), R.string.auth_error, Toast.LENGTH_LONG).show();
	}
   
	/**
	 * Throttles progress redraws by total size: up to 100 every item; 101 to 400 even counts only;
	 * 401 to 1199 multiples of 4; above 1200 multiples of 10. A total of exactly 1200 matches no
	 * branch, so every item redraws. For example, with total 500, item 7 gives false and item 8
	 * gives true.
	 */
	private boolean isUpdateNoteNotification(int totalCount,int currentCount){
		boolean isUpdaetNoteNoti = true;
		if(totalCount>100){
			if(totalCount > 100 && totalCount <=  400 ){
				if(currentCount%2!=0){
					isUpdaetNoteNoti = false;
				}
			}else if(totalCount >400 && totalCount < 1200){
				if(currentCount%4!=0){
					isUpdaetNoteNoti = false;
				}
			}else if(totalCount > 1200 && currentCount%10!=0){
				isUpdaetNoteNoti = false;
			}
		}
		return 	isUpdaetNoteNoti;
	}
	
	/**
	 * Sends changed attachments whose note has a server id. It returns the number of thrown
	 * uploads, or the whole list size without uploading when over quota, or FileTooLarge when
	 * alive goes false. The sizeRemain parameter hides the static field of the same name.
	 */
	private int updateAttaths(List<AttachFile> updateAttachFileList,long sizeRemain){
		int resultUpdate = 0;
		if(!mIsOutofSize){
			int size =  updateAttachFileList.size();
			int count = 0;
			boolean isStart = false;
			int currentIndex = 0;
			for(AttachFile attachFile:updateAttachFileList){
				if (alive) {
					currentIndex ++;
					try {
						currentFileName = attachFile.getFileName();
						currentCount++;
						// For example, the 2nd of 5 files gives "(2/5) ".
						attachUploadFormat =  "(" + currentIndex + "/" + size + ") ";
						if(!isStart){
							executorService.execute(new AttachStartProgressNotification(UPDATE));
							isStart = true;
						}
						// 附件所属笔记尚未同步到云端时跳过
						if(attachFile.getNote_id()!=0){
							MaiKuHttpApiV2.postUpdateAttachFileWithProgress(MaiKuSyncService.this, attachFile, this,UPDATE);
						}
					}catch (Exception e) {
						e.printStackTrace();
						count++;
					}
				} else {
					return FileTooLarge;
				}
			}
			// The progress notification is removed, and then a summary is queued whenever the list
			// was non-empty, even if every item was skipped for a zero note id.
			executorService.execute(new CancelNotification());
			if(size>0){
				executorService.submit(new SuccessRunnable(ATTACH_UPDATE_NOTIFY_ORDER));
			}
			resultUpdate = count;
			
		}else{
			resultUpdate = updateAttachFileList.size();
		}
		return resultUpdate;
	}

	/**
	 * Uploads new attachments unless over quota, counting thrown uploads or the whole list when
	 * skipped. Remote deletions always run, each advancing the shared progress, adding its file
	 * size back to sizeRemain, and counting a failure on exception.
	 */
	private int postAttach(List<AttachFile> createAttachFileList,
			List<AttachFile> deleteAttachFileList) {
		int sizeAttach = createAttachFileList.size();
		int countAttach = 0;
		int currentIndex = 0;
		boolean isStart = false;
		if(!mIsOutofSize){
			for(AttachFile attachFile:createAttachFileList){
				if (alive) {
					currentIndex ++;
					try {
						currentFileName = attachFile.getFileName();
						currentCount++;
						attachUploadFormat =  "(" + currentIndex + "/" + sizeAttach + ") ";
						if(!isStart){
							executorService.execute(new AttachStartProgressNotification(ADD));
							isStart = true;
						}
						// 附件所属笔记尚未同步到云端时跳过
						if(attachFile.getNote_id()!=0){
							MaiKuHttpApiV2.postAttachFileWithProgress(MaiKuSyncService.this, attachFile, this,ADD);
						}
					}catch (Exception e) {
						e.printStackTrace();
						countAttach++;
					}
				} else {
					return FileTooLarge;
				}
			}
			executorService.execute(new CancelNotification());
			if(sizeAttach>0){
				executorService.submit(new SuccessRunnable(ATTACH_ADD_NOTIFY_ORDER));
			}

		}else{
			countAttach += createAttachFileList.size();
		}
		for(AttachFile attchFile:deleteAttachFileList){
			if (alive) {
				try {
					currentCount++;
					MaiKuHttpApiV2.deleteAttachRemote(attchFile);
					if(isUpdateNoteNotification(totalChangeCount, currentCount)){
						executorService.execute(new NoteCateStatusNotification());
					}
					sizeRemain += attchFile.getFileSize();
				}catch (Exception e) {
					e.printStackTrace();
					countAttach++;
				}
			} else {
				return FileTooLarge;
			}
		
		}
		return countAttach;
	}

	/**
	 * Collects every server rid from the metadata, then removes each locally deleted note whose
	 * rid is not among them. Null or empty rids are skipped. If a check throws, the removal is
	 * tried once more and counted. A JSON error stops collection early, leaving only the rids read
	 * so far.
	 */
	private int postDeleteOverNote(JSONArray noteMeta) {
		List<String> deleteNoteRids = MaiKuStorageV2.getAllDeleteNoteRid();
		List<String> allRidList  = new ArrayList<String>();
		try {
			for(int i=0;i<noteMeta.length();i++){
				if (alive) {
					JSONObject noteJson = noteMeta.getJSONObject(i);
					allRidList.add(noteJson.getString("id"));
				} else {
					return FileTooLarge;
				}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int count = 0;

		for(String rid:deleteNoteRids){
			if (alive) {
				if(rid == null || rid.equals("")){
				} else {
					try {
						if(!allRidList.contains(rid)){
							MaiKuStorageV2.completelyRemoveNoteByRid(rid);
						}

					} catch (Exception e) {
						try {
							MaiKuStorageV2.completelyRemoveNoteByRid(rid);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						count++;
					}
				}
			} else {
				return FileTooLarge;
			}
		}
		return count;
	}

	/**
	 * Uploads new notes unless over quota (then all are counted as failures), then recycles and
	 * updates. Notes with a null rid in the update list are skipped and do not advance
	 * currentCount. The return value counts exceptions.
	 */
	private int postNote(List<Note> createNoteList,
			List<Note> recyleNoteList, List<Note> updateNoteList,List<String> allRidList) {
		int count = 0;

		if(!mIsOutofSize){
			for(Note note:createNoteList){
				if (alive) {
					try {
						currentCount++;
						MaiKuHttpApiV2.postNoteRemote(note);
						if(!allRidList.contains(note.getRid()))
							allRidList.add(note.getRid());
						if(isUpdateNoteNotification(totalChangeCount, currentCount)){
							executorService.execute(new NoteCateStatusNotification());
						}
					} catch (Exception e) {
						count++;
					}
				} else {
					return FileTooLarge;
				}
			}
		}else{
			count = createNoteList.size();
		}
		
		
		for(Note note:recyleNoteList){
			if (alive) {
				try {
					currentCount++;
					MaiKuHttpApiV2.recyleNoteRemote(note);
					if(isUpdateNoteNotification(totalChangeCount, currentCount)){
						executorService.execute(new NoteCateStatusNotification());
					}
				} catch (Exception e) {
					count++;
				}
			} else {
				return FileTooLarge;
			}
		}


		for(Note note:updateNoteList){
			if (alive) {
				try {
					if(note.getRid() == null){
					} else{
						currentCount++;
						Note updatedNote = MaiKuHttpApiV2.postNoteRemote(note);
						if(updatedNote!=null && !allRidList.contains(updatedNote.getRid())){
							allRidList.add(updatedNote.getRid());
						}
						if(isUpdateNoteNotification(totalChangeCount, currentCount)){
							executorService.execute(new NoteCateStatusNotification());
						}
					}
				} catch (Exception e) {
					count++;
				}
			} else {
				return FileTooLarge;
			}
		}

		return count;
	}
 
	/**
	 * A note that never reached the server (empty or null rid) with delete value 2 is removed
	 * locally with its attachments. Otherwise the server copy is deleted, and only a 200 or 404
	 * reply removes the attachments and note locally; other replies keep them for a later run. A
	 * null rid with another delete value throws at the equals call and is counted as a failure.
	 */
	private int postDeleteNeedNote(List<Note> needDeleteNoteList) {
		int count = 0;
		for(Note note:needDeleteNoteList){
			if (alive) {
				try {
						if((note.getRid() == null || note.getRid().equals("")) && note.getDelete()==2){
							MaiKuStorageV2.deleteLocalNoteForever(note);
							List<AttachFile> deleteAttachList = MaiKuStorageV2.getNeedDeleteAttachFileListByNote_ID(note.get_ID());
							for(AttachFile attachFile : deleteAttachList){
								MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
							}
						}else{
							if(!note.getRid().equals("")){
								List<AttachFile> deleteAttachList = MaiKuStorageV2.getNeedDeleteAttachFileListByNote_ID(note.get_ID());
								int status =  MaiKuHttpApiV2.deleteRemoteRecyleNote(note);
								MaiKuHttpApiV2.updateUserInfo(MaiKuSyncService.this);
								boolean deleteAttach = false;
								if(status == HttpStatus.SC_OK ){
									deleteAttach = true;
								}
								if(status == HttpStatus.SC_NOT_FOUND){
									deleteAttach = true;
								}
								if(deleteAttach){
									for(AttachFile attachFile : deleteAttachList){
										MaiKuStorageV2.deleteAttachByStatus(attachFile,true);
									}
								}else{
									continue;
								}
								
								MaiKuStorageV2.deleteLocalNoteForever(note);
							}
						}
						
				} catch (Exception e) {
					count++;
				}
			} else {
				// Returns 0 rather than FileTooLarge when alive turns false, so syncTask goes on
				// and stops at the next alive check.
				return 0;
			}
		}
		return count;
	}
	

	/**
	 * Sends categories in order: creations, then deletions, then updates, with creations and
	 * updates both going through postCategoryRemote. Each item advances the shared progress, and
	 * exceptions are counted.
	 */
	private int postCategory(List<Category> createCategoryList,
			List<Category> deleteCategoryList,
			List<Category> updateCategoryList) { 
		int count	= 0;
		for(Category createCategory:createCategoryList){
			if (alive) {
				try {
					currentCount++;
					MaiKuHttpApiV2.postCategoryRemote(createCategory);
					if(isUpdateNoteNotification(totalChangeCount, currentCount)){
						executorService.execute(new NoteCateStatusNotification());
					}
				} catch (Exception e) {
					count++;
				}
			} else {
				return FileTooLarge;
			}
		}
		for(Category deleteCategory:deleteCategoryList){
			if (alive) {
				try {
					currentCount++;
					MaiKuHttpApiV2.deleteCategoryRemote(deleteCategory);
					if(isUpdateNoteNotification(totalChangeCount, currentCount)){
						executorService.execute(new NoteCateStatusNotification());
					}
				} catch (Exception e) {
					count++;
				}
			
			} else {
				return FileTooLarge;
			}
		}
		for(Category updateCategory:updateCategoryList){
			if (alive) {
				try {
					currentCount++;
					MaiKuHttpApiV2.postCategoryRemote(updateCategory);
					if(isUpdateNoteNotification(totalChangeCount, currentCount)){
						executorService.execute(new NoteCateStatusNotification());
					}
				} catch (Exception e) {
					count++;
				}
			
			} else {
				return FileTooLarge;
			}
		}
		return count;
	}

	/**
	 * Called by the attachment upload calls during an upload on the sync thread; the redraw is
	 * moved to the executor.
	 */
	@Override
	public void refreshAttachNotification(int type,int progress) {
		executorService.execute(new AttachProgressNotification(type,progress));
	}

	@Override
	public void failAttachNotification(int type,String name) {
		executorService.execute(new AttachFailNotification(type,name));
	}

	/**
	 * type is the server's refusal code; AttachSpaceNotification displays only FileTooLarge or
	 * NoEnoughSpace.
	 */
	@Override
	public void noSpaceOrFileLarge(int type) {
		executorService.execute(new AttachSpaceNotification(type));
	}
	
}
