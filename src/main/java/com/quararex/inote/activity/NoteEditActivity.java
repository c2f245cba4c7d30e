package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.camera.CameraConstants;
import com.quararex.inote.activity.camera.PicEditorActivity;
import com.quararex.inote.activity.drawpen.DrawPenActivity;
import com.quararex.inote.activity.drawpen.DrawPenConstants;
import com.quararex.inote.activity.richtext.BackgroundSettingsActivity;
import com.quararex.inote.activity.richtext.RichConstants;
import com.quararex.inote.activity.view.AmplitudeView;
import com.quararex.inote.activity.view.CategoryChooseActivity;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.adapter.NoteEditBarAdapter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.control.NotesVersionListener;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.PicPath;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.NoteCrypt;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.widgets.MkWebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;

/**
 * The note editor. The body is an HTML page in an MkWebView in edit mode; the page's script
 * (editinote.js) hands its content back through the "getCursorTextView" bridge: on a change it
 * calls addMaiuContent(), and when asked to save (saveContent()) it calls
 * setCursorTextViewContent(html) and then saveMaiuContent(). Title, notebook, tags and background
 * are native views; recordings, handwriting and photos become the note's attachments in the strip
 * below. A new note is stored at once (hidden, isDelete 1) so that attachments have a note id;
 * saving shows it, leaving without saving removes it and every attachment added meanwhile.
 *
 * Extras: "id" an existing note; "pwd" with "decrypt_content" the password and plain text of an
 * encrypted note (saved encrypted again); "decrypt_content" alone the text of a new note. The
 * action may open the recorder, the handwriting or the camera at once. The result is RESULT_OK
 * after a save, with "decrypt_content" the saved text of an encrypted note.
 */
public class NoteEditActivity extends SimpleBaseActivity implements MkWebView.WebViewTouchFocusListener,
		NotesVersionListener {
	public static final String ACTION_RECORD = "com.sdo.note.ACTION_RECORD";
	public static final String ACTION_HANDWRITING = "com.sdo.note.ACTION_HANDWRITING";
	public static final String ACTION_CAMERA = "com.sdo.note.ACTION_CAMERA";

	/** Editing a note that has a body already. */
	public static final int STATE_EDIT = 1;
	/** A new note: the page puts the cursor in the body at once. */
	public static final int STATE_INSERT = 2;

	private static final int REQUEST_CATEGORY = 1;
	private static final int REQUEST_TAGS = 2;
	private static final int REQUEST_BACKGROUND = 3;
	private static final int REQUEST_HANDWRITE = 4;
	private static final int REQUEST_CAMERA = 5;

	private static final int DIALOG_NOT_SAVED = 1;

	private static final int[] BACKGROUNDS = { R.drawable.linebg00image, R.drawable.linebg01image,
			R.drawable.linebg02image, R.drawable.linebg03image, R.drawable.linebg04image };

	public int mState = STATE_EDIT;

	private Note mNote;
	/** The note was made by this screen and goes away if it is not saved. */
	private boolean mCreatedHere;
	private String mPassword;
	private String mContent = "";
	private String mOriginalTitle = "";
	private boolean mChanged;
	private String mDefaultTitle;

	private EditText mTitleEdit;
	private TextView mCategoryView;
	private TextView mTagsView;
	private View mEditLayout;
	private MkWebView mWebView;
	private LinearLayout mBarLayout;
	private View mBarEmpty;
	private NoteEditBarAdapter mBarAdapter;
	private List<AttachFile> mAttachFiles = new ArrayList<AttachFile>();

	private View mRecordLayout;
	private AmplitudeView mAmplitudeView;
	private Button mRecordButton;
	private MediaRecorder mRecorder;
	private File mRecordFile;
	private long mRecordStart;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private File mPhotoFile;

	public static void addShow(Context context) {
		addShow(context, null);
	}

	/**
	 * A new note; ACTION_RECORD, ACTION_HANDWRITING or ACTION_CAMERA opens that tool at once.
	 */
	public static void addShow(Context context, String action) {
		Intent intent = new Intent(context, NoteEditActivity.class);
		intent.setAction(action);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void addShowNewTask(Context context) {
		Intent intent = new Intent(context, NoteEditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteedit);
		Intent intent = getIntent();
		long id = intent.getLongExtra("id", 0);
		mPassword = intent.getStringExtra("pwd");
		String plain = intent.getStringExtra("decrypt_content");
		if (id != 0) {
			mNote = MaiKuStorageV2.getNoteBy_ID(id);
			if (mNote == null) {
				Toast.makeText(this, R.string.load_note_error_tip, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mContent = plain != null ? plain : mNote.getContent();
			// a note made hidden by the viewer for this edit is new as well
			mState = mNote.getDelete() == 0 && !StringUtil.isEmpty(mContent) ? STATE_EDIT : STATE_INSERT;
		} else {
			mNote = MaiKuStorageV2.addNoteByCreate(true);
			mCreatedHere = true;
			if (Inote.selectCategoryID != 0) {
				Category category = MaiKuStorageV2.getCategoryBy_ID(Inote.selectCategoryID);
				if (category != null && category.getDelete() != 1) {
					mNote.setCate_id(category.get_ID());
				}
			}
			if (plain != null) {
				mContent = plain;
				mChanged = true;
			}
			mState = STATE_INSERT;
		}
		if (mContent == null) {
			mContent = "";
		}
		mOriginalTitle = mNote.getTitle() == null ? "" : mNote.getTitle();
		initView();
		reloadAttachments();
		startAction(intent.getAction());
	}

	private void initView() {
		mTitleEdit = (EditText) findViewById(R.id.iptNoteTitle);
		mTitleEdit.setText(mOriginalTitle);
		mCategoryView = (TextView) findViewById(R.id.cate_select);
		mTagsView = (TextView) findViewById(R.id.add_tag_label);
		showCategory();
		showTags();
		mEditLayout = findViewById(R.id.editWebViewLayout);
		int background = PreferenceManager.getDefaultSharedPreferences(this).getInt(RichConstants.SkipID, 0);
		if (background >= 0 && background < BACKGROUNDS.length) {
			mEditLayout.setBackgroundResource(BACKGROUNDS[background]);
		}

		mWebView = (MkWebView) findViewById(R.id.editWebview);
		mWebView.setEditMode(true, this);
		mWebView.setWebViewTouchFocusListener(this);
		mWebView.setProgressBar((ProgressBar) findViewById(R.id.webProgressBar));
		mWebView.loadContent(mContent, false);

		mBarLayout = (LinearLayout) findViewById(R.id.editBarLayout);
		mBarEmpty = findViewById(R.id.barEmptyLayout);
		mBarAdapter = new NoteEditBarAdapter(this);
		mBarAdapter.setAttachFiles(mAttachFiles);
		mBarAdapter.setNoteEditBarListener(new NoteEditBarAdapter.NoteEditBarListener() {
			@Override
			public void deleteAttachFile(AttachFile attachFile) {
				MaiKuStorageV2.deleteAttachByStatus(attachFile, false);
				mChanged = true;
			}
		});
		mBarAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				showAttachments();
			}
		});

		mRecordLayout = findViewById(R.id.recordLayout);
		mAmplitudeView = (AmplitudeView) findViewById(R.id.amplitudeView);
		mRecordButton = (Button) findViewById(R.id.startButton);
		int[] clickable = { R.id.btnNoteCancel, R.id.btnNoteSubmit, R.id.cate_select, R.id.addtag_btn,
				R.id.background_id, R.id.edit_handdraw_btn_content, R.id.drawingButton, R.id.edit_photo_btn_content,
				R.id.edit_sond_btn_content, R.id.startButton, R.id.attachmentButton };
		for (int viewId : clickable) {
			findViewById(viewId).setOnClickListener(mClickListener);
		}
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnNoteCancel:
				onBackPressed();
				break;
			case R.id.btnNoteSubmit:
				requestSave();
				break;
			case R.id.cate_select:
				Intent category = new Intent(NoteEditActivity.this, CategoryChooseActivity.class);
				category.putExtra("cate_id", mNote.getCate_id());
				startActivityForResult(category, REQUEST_CATEGORY);
				break;
			case R.id.addtag_btn:
				Intent tags = new Intent(NoteEditActivity.this, TagPickerActivity.class);
				tags.putExtra("tags", mNote.getTags());
				startActivityForResult(tags, REQUEST_TAGS);
				break;
			case R.id.background_id:
				startActivityForResult(new Intent(NoteEditActivity.this, BackgroundSettingsActivity.class),
						REQUEST_BACKGROUND);
				break;
			case R.id.edit_handdraw_btn_content:
				startAction(ACTION_HANDWRITING);
				break;
			case R.id.drawingButton:
				DrawPenActivity.show4Add(NoteEditActivity.this, mNote.get_ID(), REQUEST_HANDWRITE, DrawPenConstants.DRAW);
				break;
			case R.id.edit_photo_btn_content:
				startAction(ACTION_CAMERA);
				break;
			case R.id.edit_sond_btn_content:
				mRecordLayout.setVisibility(mRecordLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.attachmentButton:
				AttachListActivity.showForEdit(NoteEditActivity.this, mNote.get_ID());
				break;
			case R.id.startButton:
				if (mRecorder == null) {
					startRecording();
				} else {
					stopRecording();
				}
				break;
			}
		}
	};

	/**
	 * The list's "+" fan and the notification send the three actions; the widget sends "2" for a
	 * photo and "3" for a recording.
	 */
	private void startAction(String action) {
		if (ACTION_RECORD.equals(action) || "widget.record.note".equals(action) || "3".equals(action)) {
			mDefaultTitle = getString(R.string.audio_record_attach_note_name);
			mRecordLayout.setVisibility(View.VISIBLE);
			startRecording();
		} else if (ACTION_HANDWRITING.equals(action)) {
			mDefaultTitle = getString(R.string.hand_write_attach_note_name);
			DrawPenActivity.show4Add(this, mNote.get_ID(), REQUEST_HANDWRITE, DrawPenConstants.PEN);
		} else if (ACTION_CAMERA.equals(action) || "widget.camear.note".equals(action) || "2".equals(action)) {
			mDefaultTitle = getString(R.string.photo_attach_note_name);
			mPhotoFile = IOUtil.getExternalFile("maiku/temp/IMG_" + timestamp() + ".jpg");
			mPhotoFile.getParentFile().mkdirs();
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
			try {
				startActivityForResult(capture, REQUEST_CAMERA);
			} catch (Exception e) {
				Toast.makeText(this, R.string.cannot_connect_camera, Toast.LENGTH_LONG).show();
			}
		}
	}

	private static String timestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	private void startRecording() {
		if (IOUtil.isRemovedSDCard()) {
			Toast.makeText(this, R.string.record_mount_sdcard_tip, Toast.LENGTH_LONG).show();
			return;
		}
		mRecordFile = IOUtil.getExternalFile("maiku/temp/" + getString(R.string.audio_recrod_file_prefix)
				+ timestamp() + ".amr");
		mRecordFile.getParentFile().mkdirs();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mRecordFile.getPath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(this, R.string.recorder_init_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.start_record_audio_tip, Toast.LENGTH_SHORT).show();
		mRecordStart = System.currentTimeMillis();
		mRecordButton.setText(R.string.finish_record);
		mAmplitudeView.clear();
		mHandler.post(mAmplitudeRunnable);
	}

	/** Draws the level of the microphone and the time every tenth of a second while recording. */
	private final Runnable mAmplitudeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRecorder == null) {
				return;
			}
			mAmplitudeView.put(mRecorder.getMaxAmplitude() * 100 / 32768);
			long seconds = (System.currentTimeMillis() - mRecordStart) / 1000;
			mAmplitudeView.setTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
			mHandler.postDelayed(this, 100);
		}
	};

	private void stopRecording() {
		mHandler.removeCallbacks(mAmplitudeRunnable);
		boolean stopped = true;
		try {
			mRecorder.stop();
		} catch (Exception e) {
			// stopped before any sound was taken: the file holds no usable recording
			stopped = false;
		}
		mRecorder.release();
		mRecorder = null;
		mRecordButton.setText(R.string.record_btn_title);
		if (stopped) {
			addAttachment(mRecordFile);
		} else {
			mRecordFile.delete();
		}
	}

	private void addAttachment(File file) {
		if (file.length() > 25 * 1024 * 1024) {
			Toast.makeText(this, R.string.attachment_is_more_than_25m_limit, Toast.LENGTH_LONG).show();
			return;
		}
		// the attachs table keeps no path: an attachment is found by its name under maiku/temp, so a
		// photo the picture editor saved elsewhere is copied there
		File temp = IOUtil.getExternalFile("maiku/temp/" + file.getName());
		if (!temp.equals(file)) {
			try {
				IOUtil.copy(file, temp);
			} catch (IOException e) {
				Toast.makeText(this, R.string.failed_to_save, Toast.LENGTH_LONG).show();
				return;
			}
			file = temp;
		}
		IOUtil.addFileToAttachFileList(mNote, file, 0);
		mChanged = true;
		reloadAttachments();
	}

	private void reloadAttachments() {
		mAttachFiles.clear();
		mAttachFiles.addAll(MaiKuStorageV2.getAttachFileListByNote_ID(mNote.get_ID()));
		mBarAdapter.notifyDataSetChanged();
	}

	/** The strip has no horizontal list view: the adapter's rows are laid side by side. */
	private void showAttachments() {
		mBarLayout.removeAllViews();
		for (int i = 0; i < mBarAdapter.getCount(); i++) {
			mBarLayout.addView(mBarAdapter.getView(i, null, mBarLayout));
		}
		mBarEmpty.setVisibility(mAttachFiles.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Back from the attachment list, where attachments may have been deleted or edited. */
	@Override
	protected void onRestart() {
		super.onRestart();
		reloadAttachments();
	}

	private void showCategory() {
		Category category = MaiKuStorageV2.getCategoryBy_ID(mNote.getCate_id());
		mCategoryView.setText(category == null ? getString(R.string.default_category) : category.getName());
	}

	private void showTags() {
		mTagsView.setText(StringUtil.isEmpty(mNote.getTags()) ? getString(R.string.add_tag_label) : mNote.getTags());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (mPhotoFile.exists()) {
				ArrayList<PicPath> pictures = new ArrayList<PicPath>();
				pictures.add(new PicPath(mPhotoFile.getPath(), 0));
				Intent edit = new Intent(this, PicEditorActivity.class);
				edit.putExtra(CameraConstants.EXTRA_PIC, pictures);
				startActivityForResult(edit, CameraConstants.PHOTO_EDIT_REQUEST_CODE);
			}
			break;
		case REQUEST_CATEGORY:
			mNote.setCate_id(data.getLongExtra("cate_id", mNote.getCate_id()));
			mChanged = true;
			showCategory();
			break;
		case REQUEST_TAGS:
			mNote.setTags(data.getStringExtra("tags"));
			mChanged = true;
			showTags();
			break;
		case REQUEST_BACKGROUND:
			int background = data.getIntExtra("Background", 0);
			if (background != 0) {
				mEditLayout.setBackgroundResource(background);
			}
			break;
		case REQUEST_HANDWRITE:
			// the drawing screen stores the picture as an attachment of the note itself
			mChanged = true;
			reloadAttachments();
			break;
		case CameraConstants.PHOTO_EDIT_REQUEST_CODE:
			@SuppressWarnings("unchecked")
			ArrayList<PicPath> pictures = (ArrayList<PicPath>) data.getSerializableExtra(CameraConstants.EXTRA_PIC);
			if (pictures != null) {
				for (PicPath picture : pictures) {
					addAttachment(new File(picture.getPath()));
				}
			}
			break;
		}
	}

	/** Asks the page for its content; it answers through setCursorTextViewContent and saveMaiuContent. */
	private void requestSave() {
		mWebView.loadUrl("javascript:saveContent()");
	}

	@Override
	public void setCursorTextViewContent(String contentString) {
		mContent = contentString == null ? "" : contentString;
	}

	@Override
	public void addMaiuContent() {
		mChanged = true;
	}

	@Override
	public void saveMaiuContent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				save();
			}
		});
	}

	@Override
	public void onTouchMove() {
	}

	@Override
	public void setCaretStringsCallBack(String string1, String string2) {
	}

	@Override
	public void setCaretCallBack() {
	}

	private void save() {
		if (isFinishing()) {
			return;
		}
		if (mRecorder != null) {
			stopRecording();
		}
		String content = mContent;
		// pictures shown from the local cache go back to the addresses the note holds
		for (Map.Entry<String, String> entry : mWebView.getRepaceImgURLMap().entrySet()) {
			content = content.replace(entry.getValue(), entry.getKey());
		}
		String title = mTitleEdit.getText().toString().trim();
		String text = Jsoup.parse(content).text().trim();
		if (title.length() == 0 && text.length() == 0 && mAttachFiles.isEmpty()) {
			Toast.makeText(this, R.string.empty_note_title_and_content_warring, Toast.LENGTH_LONG).show();
			return;
		}
		if (title.length() == 0 && mDefaultTitle != null) {
			title = mDefaultTitle;
		}
		mNote.setTitle(title);
		mNote.setUpdateTime(new Date());
		Intent result = new Intent();
		result.putExtra("id", mNote.get_ID());
		try {
			if (mNote.getEncrypted() == 1 && mPassword != null) {
				mNote.setPassword(mPassword);
				mNote.setContent(NoteCrypt.encrypt(content, mPassword));
				result.putExtra("decrypt_content", content);
			} else {
				mNote.setContent(content);
				mNote.setSummary(text.length() > 300 ? text.substring(0, 300) : text);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.failed_to_save, Toast.LENGTH_LONG).show();
			return;
		}
		MaiKuStorageV2.updateNoteByStatus(mNote, false);
		MaiKuStorageV2.updateAttachForEdit(mNote.get_ID(), true);
		MaiKuHttpApiV2.setNotesVersionListener(this);
		Inote.instance.startSyncByNormalAuto();
		sendBroadcast(new Intent("com.sdo.note.widget_reload"));
		Intent refresh = new Intent("com.sdo.note.sync");
		refresh.putExtra("key", "list_refresh");
		sendBroadcast(refresh);
		sendBroadcast(new Intent("REFRESH_CATEGORY_LIST"));
		Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK, result);
		finish();
	}

	/** Leaves without saving: attachments go back to how they were, a note made here goes away. */
	private void discard() {
		MaiKuStorageV2.updateAttachForEdit(mNote.get_ID(), false);
		if (mCreatedHere) {
			MaiKuStorageV2.deleteLocalNoteForever(mNote);
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * A sync that met a newer copy on the server keeps this text as a copy beside it; it runs
	 * after this screen is gone, so the notice is a toast of the application.
	 */
	@Override
	public void showNoteVersionTips() {
		final Context app = getApplicationContext();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, R.string.note_version_conflict, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (mRecorder != null) {
			Toast.makeText(this, R.string.back_when_recording, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mChanged || !mOriginalTitle.equals(mTitleEdit.getText().toString())) {
			showDialog(DIALOG_NOT_SAVED);
		} else {
			discard();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_NOT_SAVED) {
			return new MKAlertDialogBuilder(this).setMessage(R.string.not_save_note_alert)
					.setPositiveButton(R.string.not_save_note_btn_yes, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestSave();
						}
					}).setNegativeButton(R.string.discard, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							discard();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mAmplitudeRunnable);
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mWebView != null) {
			mWebView.stop();
			mWebView.destroy();
		}
		if (mBarAdapter != null) {
			mBarAdapter.clear();
		}
		super.onDestroy();
	}
}
