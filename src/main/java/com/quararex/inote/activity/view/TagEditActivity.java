/*
 * Lets the user type one or more comma-separated tag names on a slide-up screen and saves each one
 * through a background task. The save button checks the input's length and whether it is empty,
 * then starts AddTagTask. That task shows the managed loading dialog, adds each tag off the UI
 * thread and closes the activity when done. The cancel button, the back key and task completion
 * all leave with the same slide-down transition, matching the slide-up played on entry.
 */
package com.quararex.inote.activity.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.SimpleBaseActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.UIUtil;

public class TagEditActivity extends SimpleBaseActivity {
	private EditText tagEditText;
	private SharedPreferences mSharedPref;
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds a dialog only for this
	 * value.
	 */
	private final int DIALOG_LOADING = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_edit_activity);
		tagEditText = (EditText) findViewById(R.id.tag_edit_text);
		
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The low-light flag is stored per user, so the key includes the current user id.
		final String lightName = "LowLight"+Inote.getUserID();
		boolean isLowLight = mSharedPref.getBoolean(lightName, false);
		if(isLowLight){
			UIUtil.lowLight(this, mSharedPref);
		}
		
		findViewById(R.id.tag_edit_save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = tagEditText.getText().toString();
				// The limit applies to the whole raw input, commas and spaces included, so "work,
				// home" counts 10 characters and any 21-character string is rejected before
				// trimming.
				if(value.length()>20){
					Toast.makeText(getBaseContext(), R.string.add_tag_tip, Toast.LENGTH_LONG).show();
					return;
				}
				// Whitespace-only input gets the empty-tag message; otherwise the trimmed text
				// goes to the task.
				if(value.trim().length()>0)
					new AddTagTask(value.trim()).execute();
				else
					Toast.makeText(getBaseContext(), getString(R.string.tag_edit_empty_error_tip), Toast.LENGTH_LONG).show();
			}
		});

		findViewById(R.id.tag_edit_tag_cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TagEditActivity.this.finish();
                overridePendingTransition(R.anim.still, R.anim.flydowncommon);
			}
		});
		overridePendingTransition(R.anim.flyupcommon, R.anim.still);
		UIUtil.popKeyboardWithEditText(tagEditText, this);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING: {
                ProgressDialog loadingDialog = new ProgressDialog(TagEditActivity.this);
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                dialog = loadingDialog;
                break;
            }
        }
        return dialog;
    }

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            overridePendingTransition(R.anim.still, R.anim.flydowncommon);
        }
        return super.onKeyDown ( keyCode, event);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard that onCreate popped up whenever the screen leaves the
		// foreground.
		UIUtil.hideKeyboardWithEditText(tagEditText, this);
	}
	
	public static void show(Context context){
		Intent intent = new Intent();
		intent.setClass(context, TagEditActivity.class);
		context.startActivity(intent);
	}
	
	private class AddTagTask extends AsyncTask<Void, Void, Void> {
		private String value = "";
		public AddTagTask(String value){
			this.value = value;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is not cancelable, so the user waits until onPostExecute removes it.
			showDialog(DIALOG_LOADING);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Pieces are not trimmed again, so "a, b" stores "a" and " b"; split drops trailing
			// empty pieces but keeps inner ones, as in "a,,b".
			String[] tags = value.split(",");
			for(String s : tags){
				MaiKuStorageV2.addTag(new Tag(s));
			}
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // removeDialog discards the managed dialog rather than only hiding it, so the next
            // showDialog builds a fresh one.
            removeDialog(DIALOG_LOADING);
            TagEditActivity.this.finish();
            TagEditActivity.this.overridePendingTransition(R.anim.still, R.anim.flydowncommon);
        }
	}
}
