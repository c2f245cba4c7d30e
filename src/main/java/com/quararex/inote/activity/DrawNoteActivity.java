package com.quararex.inote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.quararex.inote.R;
import com.quararex.inote.activity.drawpen.PenActivity;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;

/**
 * The handwriting screen on its own, with its own save and cancel, for the pen_*.pen attachments:
 * saving replaces the .pen file and its pen_*.png picture in the note.
 */
public class DrawNoteActivity extends PenActivity {

	public static void show4Edit(Context context, long noteId, long attachId, String path) {
		Intent intent = new Intent(context, DrawNoteActivity.class);
		intent.putExtra("_id", noteId);
		intent.putExtra("att_id", attachId);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.draw_edit_save).setOnClickListener(this);
		findViewById(R.id.draw_edit_cancel).setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.drawnote_activity;
	}

	@Override
	protected String[] getFileNames() {
		return new String[] { "pen_", ".png", ".pen" };
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.draw_edit_save) {
			save();
		} else if (v.getId() == R.id.draw_edit_cancel) {
			cancel();
		} else {
			super.onClick(v);
		}
	}

	private void save() {
		if (!isChange()) {
			finish();
			return;
		}
		onPreExecute();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return savePen();
			}

			@Override
			protected void onPostExecute(String name) {
				// opened without a result (AttachListActivity): a saved pen closes the screen
				if (name != null) {
					finish();
				}
			}
		}.execute();
	}

	/**
	 * Unsaved writing is given up only after a confirmation.
	 */
	private void cancel() {
		if (isChange()) {
			new MKAlertDialogBuilder(this).setMessage(getString(R.string.discard_pen_note_edit_tip))
					.setPositiveButton(getString(R.string.discard), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}).create().show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!super.onKeyDown(keyCode, event)) {
				cancel();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
