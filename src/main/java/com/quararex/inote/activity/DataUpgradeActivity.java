/*
 * Runs a resumable, one-off pass over the notes table on a background task, storing for each note
 * a plain-text summary and the rids of its first and last image attachment. Notes are handled in
 * batches of STEP_COUNT ordered by _id, and each batch is its own transaction. After each full
 * batch the next offset is saved under "upgrade_offset" in default SharedPreferences, so a
 * restarted run resumes there. When the task ends the activity starts a sync and closes itself.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.MaiKuStorageV2;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 数据更新
 */
public class DataUpgradeActivity extends Activity {

	private ProgressBar mProgressBar = null;
	private TextView mTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.data_upgrade_layout);
		
		mProgressBar = (ProgressBar)findViewById(R.id.upgrade_progress);
		mProgressBar.setProgress(0);
		
		mTextView = (TextView)findViewById(R.id.upgrade_info_text);
		mTextView.setText(getString(R.string.data_upgrade_text, ""));
		
		// Code 0 selects the upgrade pass; any other value skips straight to releasing memory and
		// returns null.
		new UpdateDataTask(0).execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, Back included, keeps the user on this screen until the task calls
		// finish.
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	private class UpdateDataTask extends AsyncTask<Void, Integer, Integer> {
		private int operateCode = -1;	//操作种类，0：升级数据
		private SharedPreferences mSP = null;
		
		public UpdateDataTask(int operateCode) {
			this.operateCode = operateCode;
			mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			/*
			 * 提取每条笔记的摘要，以及第一张和最后一张图片附件的rid
			 */
			if(operateCode == 0) {
				SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
				int offset = mSP.getInt("upgrade_offset", 0);
				int limit = STEP_COUNT;
				Log.i("maiku", "offset: " + offset);
				Cursor countCursor = db.rawQuery("select count(_id) from notes", null);
				int increaseCount = 0;
				if(countCursor != null) {
					countCursor.moveToFirst();
					mProgressBar.setMax(countCursor.getInt(0));
					countCursor.close();
					// Any value other than 1 sets the bar absolutely, so this shows the notes
					// already done by an earlier run.
					publishProgress(offset);
				} else {
					return null;
				}
				while(true) {
					// Both queries use the same order by _id, limit and offset window, so the
					// attachment rows belong only to this batch's notes. Attachments are sorted by
					// note_id and then uploadTime.
					Cursor noteCursor = db.rawQuery("select _id, substr(content, 0, 3000) as summary " 
								+ " from notes order by _id limit " + limit + " offset " + offset, null);
					//注意：查询仅选择已有大图片的媒体附件
					Cursor noteAttachCursor = db.rawQuery("select note_id, rid, filename from attachs where isDelete = 0 " 
							+ " and filesize > 3000" 
							+ " and note_id in (select _id from notes order by _id limit " + limit + " offset " + offset + ") "
							+ " order by note_id, uploadTime", null);
					if(noteCursor != null) {
						increaseCount = noteCursor.getCount();
						db.beginTransaction();
						try {
							// Both cursors are sorted by note id, so the attachment cursor moves
							// forward in step with the notes, merge style.
							while(noteCursor.moveToNext()) {
								long lid = noteCursor.getLong(noteCursor.getColumnIndexOrThrow("_id"));
								String summary = noteCursor.getString(noteCursor.getColumnIndexOrThrow("summary"));
								if(summary != null && summary.trim().length() > 0) {
									Document doc = Jsoup.parse(summary);
									summary = doc.text();
									if(summary != null && summary.trim().length() > 0) {
										// Example: a note whose text, after Jsoup strips the HTML,
										// has 450 characters keeps its first 300.
										if(summary.length() > 300) {
											summary = summary.substring(0, 300);
										}
									}
								}
								String picurl1 = null;
								String picurl2 = null;
								if(noteAttachCursor != null) {
									while(noteAttachCursor.moveToNext()) {
										int noteid = noteAttachCursor.getInt(noteAttachCursor.getColumnIndexOrThrow("note_id"));
										String tempFilename = noteAttachCursor.getString(noteAttachCursor.getColumnIndexOrThrow("filename"));
										// The match is on a substring, so picurl1 keeps the first
										// image rid and picurl2 the last. A note with one image
										// gets the same rid in both.
										if(noteid == lid && tempFilename != null
												&& (tempFilename.contains("jpg") || tempFilename.contains("png") || tempFilename.contains("gif"))) {
											if(picurl1 == null) {
												picurl1 = noteAttachCursor.getString(noteAttachCursor.getColumnIndexOrThrow("rid"));
											}
											picurl2 = noteAttachCursor.getString(noteAttachCursor.getColumnIndexOrThrow("rid"));
										} else {
											// A row for a later note is stepped back so that
											// note's turn reads it again.
											if(noteid > lid) {
												noteAttachCursor.moveToPrevious();
												break;
											}
										}
									}
								}
								db.execSQL("update notes set summary = ?, picurl1 = ?, picurl2 = ? where _id = ?", 
										new Object[]{summary, picurl1, picurl2, lid});
								// The value 1 tells onProgressUpdate to add one rather than set a
								// position.
								publishProgress(1);
							}
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
							// The finally block ends the transaction without marking it
							// successful, so this batch is rolled back. The -1 result leaves the
							// saved offset and flag in place.
							return -1;
						} finally {
							db.endTransaction();
							Log.i("maiku", "close cursor");
							noteCursor.close();
							if(noteAttachCursor != null) {
								noteAttachCursor.close();
							}
						}
					}
					// A short batch means the end was reached. Example: 2500 notes give batches of
					// 1000, 1000 and 500, stopping on the third. An exact multiple of the batch
					// size needs one extra empty batch to stop.
					if(increaseCount != limit) {
						SQLiteDatabase.releaseMemory();
						return null;
					} else {
						increaseCount = 0;
						offset += limit;
						// The offset is stored only after the batch's transaction has ended, so a
						// rerun skips committed batches.
						mSP.edit()
							.putInt("upgrade_offset", offset)
							.commit();
					}
				}
			}
			SQLiteDatabase.releaseMemory();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(progress[0] != 1) {
				mProgressBar.setProgress(progress[0]);
			} else {
				mProgressBar.incrementProgressBy(1);
			}
			mTextView.setText(getString(R.string.data_upgrade_text, mProgressBar.getProgress() + "/" + mProgressBar.getMax()));
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			Log.i("maiku", "upgrade finish");
			
			// On success the offset and flag are cleared so the upgrade does not run again.
			if(result == null) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit()
					.putInt("upgrade_offset", 0)
					.putBoolean("upgrade_data", false)
					.commit();
			}
			
			//开始同步
			Inote.instance.startSyncByNormalAuto();
			finish();
		}
	}
	
	/**
	 * Number of notes per batch and per transaction.
	 */
	private final int STEP_COUNT = 1000;
}
