/*
 * Hosts either the handwriting (PenActivity) or the drawing (DrawActivity) screen as a child
 * inside one layout, with a shared title and save and cancel buttons. The child is picked from the
 * file-name prefix of the "path" extra, or else from the "type" extra. Save and cancel ask any
 * child that exists under the PEN or DRAW id whether it changed. Saving runs in a UserTask behind
 * a progress dialog and returns the saved kind to the caller as a result.
 */
package com.quararex.inote.activity.drawpen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;

import java.io.File;

/**
 * The two child screens live in the local activity manager under the ids DRAW and PEN, and every
 * lookup below goes through those ids.
 */
public class DrawPenActivity extends ActivityGroup implements View.OnClickListener {

	private static final String DRAW = "DRAW";
	private static final String PEN = "Pen";
	private LinearLayout mActivityLayout;
	private View currentView;
	private LinearLayout.LayoutParams mActivityLayoutParams;
	private TextView titleTextView; // 画图或者手绘标示
	private Button cancelButton;
	private Button saveButton;
	private long note_id;
	private SharedPreferences mSharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.drawpenlayout);
		
		// The same default preferences hold the per-user low-light flag read just below.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The key adds the user id, so each user has a separate low-light setting; for example,
		// user 7 reads "LowLight7".
		String key = "LowLight";
		key = key + Inote.getUserID();
		boolean isLowLight = this.mSharedPreferences.getBoolean(key, false);
		if(isLowLight){
			UIUtil.lowLight(DrawPenActivity.this,mSharedPreferences);
		}
		
		saveButton = (Button)findViewById(R.id.saveButton);
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		mActivityLayout = (LinearLayout) findViewById(R.id.baseLinearlayout);

		 // Clears any static content in the container so that only the child's decor view is
		 // shown.
		 mActivityLayout.removeAllViews();
		titleTextView = (TextView) findViewById(R.id.titleText);

		// A missing "_id" gives 0, and that value is passed on to whichever child starts.
		note_id = getIntent().getLongExtra("_id", 0);

		String path = this.getIntent().getStringExtra("path");
		if (!StringUtil.isEmpty(path)) {
			File file = new File(path);
			String name = file.getName();
			// Only the prefix is checked here, while onNewIntent also needs the ".scrawl" or ".hw"
			// extension.
			if (name.startsWith("scrawl_")) {
				Intent intentNew = new Intent(this, DrawActivity.class);
				intentNew.putExtra("_id", note_id);
				intentNew.putExtra("path", path);
				intentNew.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
				this.currentView = this.getLocalActivityManager().startActivity(DRAW, intentNew).getDecorView();
				
				// 画图路径，则先看画图的选中状态
				setSelectDraw();
				
			} else if (name.startsWith("hw_")) {
				Intent intentNew = new Intent(DrawPenActivity.this, PenActivity.class);
				intentNew.putExtra("_id", note_id);
				intentNew.putExtra("path", path);
				intentNew.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
				setSelectPen();
				this.currentView = this.getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
			}
		} else {
			// With no path, a missing "type" extra means handwriting.
			int type = this.getIntent().getIntExtra("type", DrawPenConstants.PEN);
			if (type == DrawPenConstants.PEN) {
				Intent intentNew = new Intent(DrawPenActivity.this, PenActivity.class);
				intentNew.putExtra("_id", note_id);
				// 设置选中状态
				setSelectPen();
				this.currentView = this.getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
				
				
			} else {
				Intent intentNew = new Intent(DrawPenActivity.this, DrawActivity.class);
				intentNew.putExtra("_id", note_id);
				// 设置选中状态
				setSelectDraw();
				
				this.currentView = this.getLocalActivityManager().startActivity(DRAW, intentNew).getDecorView();
			}
		}
		// The child fills the layout in both directions.
		mActivityLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The same layout params are kept in the field so that startGroupActivity can reuse them
		// later.
		mActivityLayout.addView(currentView, mActivityLayoutParams);
		// 加入进入和退出的动画
		this.overridePendingTransition(R.anim.flyupcommon, R.anim.still);
	}
	
	// 显示手写标题
	private void setSelectPen(){
		titleTextView.setText(R.string.handwrite);
	}
	
	// 显示画图标题
	private void setSelectDraw(){
		titleTextView.setText(R.string.drawing);
	}

	/**
	 * Runs when the activity gets a new intent while it already exists. It stores that intent so
	 * that getIntent() returns it, then rebuilds the child view from it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		note_id = getIntent().getLongExtra("_id", 0);

		String path = this.getIntent().getStringExtra("path");
		if (!StringUtil.isEmpty(path)) {
			File file = new File(path);
			String name = file.getName();
			if (name.startsWith("scrawl_") && name.endsWith(".scrawl")) {
				Intent intentNew = new Intent(this, DrawActivity.class);
				intentNew.putExtra("_id", note_id);
				intentNew.putExtra("path", path);
				intentNew.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
				
				// 画图
				this.currentView = this.getLocalActivityManager()
						.startActivity(DRAW, intentNew).getDecorView();
				setSelectDraw();
			} else if (name.startsWith("hw_")
					&& name.endsWith(".hw")) {
				Intent intentNew = new Intent(DrawPenActivity.this,
						PenActivity.class);
				intentNew.putExtra("_id", note_id);
				intentNew.putExtra("path", path);
				intentNew.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
				// 手绘
				setSelectPen();
				this.currentView = this.getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
			}
		} else {
			Intent intentNew = new Intent(DrawPenActivity.this, PenActivity.class);
			intentNew.putExtra("_id", note_id);
			setSelectPen();
			this.currentView = this.getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
		}
		mActivityLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The old child view is removed before the new one is added, so the container never holds
		// both.
		mActivityLayout.removeAllViews();
		mActivityLayout.addView(currentView, mActivityLayoutParams);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// In the confirm-discard dialog, the button keeps only the pen size and colour through
		// saveChange, then finishes with no result set.
		if (DrawPenConstants.DIALOG_CANCEL_ALERT == id) {
			return new MKAlertDialogBuilder(this).setMessage(getString(R.string.discard_pen_note_edit_tip)).setPositiveButton(getString(R.string.discard),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveChange();
						finish();
						overridePendingTransition(R.anim.still, R.anim.flydowncommon);
					}
				}).create();
		}
		// The save dialog is indeterminate and can't be cancelled. It stays up until the task's
		// onPostExecute removes it.
		if (DrawPenConstants.DIALOG_SAVE_NOTE == id) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.note_save));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 保存改变
	 */
	private void saveChange() {
		// Each child is checked on its own, because either one, both or neither may have been
		// started under its id.
		if (this.getLocalActivityManager().getActivity(
				DrawPenActivity.PEN) != null) {
			((PenActivity) this.getLocalActivityManager().getActivity(
					PEN)).savePenSizeColor();
		}

		if (this.getLocalActivityManager().getActivity(
				DrawPenActivity.DRAW) != null) {
			((DrawActivity) this.getLocalActivityManager().getActivity(
					DRAW)).savePenSizeColor();
		}
	}

	/**
	 * This needs mActivityLayoutParams, which is first set in onCreate. The PEN id slides in with
	 * the left animation and every other id with the right one.
	 */
	public void startGroupActivity(String id, Intent intent) {
		mActivityLayout.removeAllViews();
		currentView = this.getLocalActivityManager().startActivity(id, intent).getDecorView();

		if (PEN.equals(id)) {
			currentView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.flyleftcommon));
		} else {
			currentView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.flyrightcommon));
		}

		mActivityLayout.addView(currentView, mActivityLayoutParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			cancel();
			break;
		case R.id.saveButton:
			save();
			break;

		default:
			break;
		}
	}

	/**
	 * The dialog is shown before the task starts, so it is up while savePen runs.
	 */
	private void save() {
		showDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
		new NoteSaveAllTask().execute();
	}

	/**
	 * Leaves at once when no child reports a change. If either one does, it asks first through
	 * DIALOG_CANCEL_ALERT.
	 */
	private void cancel() {
		boolean isPenChange = false; // 手绘已经改变
		boolean isDrawChange= false; // 画图已经改变
		
		if(this.getLocalActivityManager().getActivity(DrawPenActivity.PEN) != null){			
			isPenChange = ((PenActivity)this.getLocalActivityManager().getActivity(PEN)).isChange();
		}
		
		if(this.getLocalActivityManager().getActivity(DrawPenActivity.DRAW) != null){
			isDrawChange = ((DrawActivity)this.getLocalActivityManager().getActivity(DRAW)).isChange();
		}
		
		// One changed child is enough to need confirmation.
		boolean isChange = isPenChange || isDrawChange; // 有一个改变了
		if (isChange) {
			showDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
		} else {
			finish();
			overridePendingTransition(R.anim.still, R.anim.flydowncommon);
		}
	}

	/**
	 * @param context
	 * @param noteId
	 * @param requestCode
	 * @param type
	 */
	public static void show4Add(Activity context, long noteId, int requestCode, int type) {
		// Only "_id" and "type" are set. With no "path", onCreate picks the child from "type".
		Intent intent = new Intent();
		intent.setClass(context, DrawPenActivity.class);
		intent.putExtra("_id", noteId);
		intent.putExtra("type", type);
		context.startActivityForResult(intent, requestCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the current child first. Cancel runs only when the child returns
		// false, and the key is consumed either way.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Activity current = this.getLocalActivityManager()
					.getCurrentActivity();
			if (!current.onKeyDown(keyCode, event)) {
				cancel();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Swaps in a fresh handwriting child with the "animation" extra set. The title is updated
	 * before the view changes.
	 */
	private void pen() {
		setSelectPen();
		Intent intentNew = new Intent(DrawPenActivity.this, PenActivity.class);
		intentNew.putExtra("animation", true);
		intentNew.putExtra("_id", note_id);
		startGroupActivity(PEN, intentNew);
	}

	/**
	 * Does the same as pen(), but for the drawing child, which uses the right-hand slide
	 * animation.
	 */
	private void draw() {
		setSelectDraw();
		Intent intentNew = new Intent(DrawPenActivity.this, DrawActivity.class);
		intentNew.putExtra("animation", true);
		intentNew.putExtra("_id", note_id);
		startGroupActivity(DRAW, intentNew);
	}

	/**
	 * doInBackground returns savePen's result to onPostExecute. A non-empty name there means
	 * something was saved.
	 */
	private class NoteSaveAllTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			return savePen();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Lets the handwriting child prepare before the save starts, if that child exists.
			if (DrawPenActivity.this.getLocalActivityManager().getActivity(PEN) != null) {
				((PenActivity) DrawPenActivity.this.getLocalActivityManager().getActivity(PEN)).onPreExecute();
			}
		}

		@Override
		public void onPostExecute(String name) {
			removeDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
			// A null or empty name means no child changed. The screen stays open and shows a toast
			// instead of finishing.
			if (!StringUtil.isEmpty(name)) {
				Intent intent = new Intent();
				intent.putExtra("pen_name", name);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.still, R.anim.flydowncommon);
			} else {
				Toast.makeText(DrawPenActivity.this.getBaseContext(), R.string.draw_or_pen_no_content, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 保存笔迹/画图，返回 "pen_" 或 "draw_"，没有改动时返回 null
	 * 
	 * @return
	 */
	private String savePen() {
		// When both children changed, both are saved, and the drawing check runs second, so the
		// result is "draw_". Handwriting changes alone give "pen_", and no changes give null.
		String name = null;
		if (this.getLocalActivityManager().getActivity(
				DrawPenActivity.PEN) != null) {
			if (((PenActivity) this.getLocalActivityManager().getActivity(
					DrawPenActivity.PEN)).isChange()) {
				((PenActivity) this.getLocalActivityManager().getActivity(
						DrawPenActivity.PEN)).savePen();
				name = "pen_";
			}
		}

		if (this.getLocalActivityManager().getActivity(
				DrawPenActivity.DRAW) != null) {
			if (((DrawActivity) this.getLocalActivityManager().getActivity(
					DrawPenActivity.DRAW)).isChange()) {
				((DrawActivity) this.getLocalActivityManager().getActivity(
						DrawPenActivity.DRAW)).saveDraw();
				name = "draw_";
			}
		}
		return name;
	}

}
