/*
 * Edits one note in a single text field, either loaded by the "noteId" extra or newly created.
 * While the user types, a TextWatcher shows a title preview taken from the first non-blank line,
 * or from the whole text when no such line exists, cut to 20 characters. The note is written when
 * the screen pauses, not when the save button is pressed. onPause compares the new title and
 * content with a snapshot, stores the note only if either changed, broadcasts a widget reload with
 * the note id, and starts a sync.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;

import java.util.Date;

/**
 * 快速笔记编辑Activity
 * 
 */
public class QuickNoteEditActivity extends SimpleBaseActivity {
	private final Activity context = this;
	private EditText editText;
	private TextView noteTitleField;
	private Note note;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quicknoteedit);
		editText = (EditText)findViewById(R.id.noteBody);
		noteTitleField = (TextView)findViewById(R.id.quick_edit_note_title);
		// showAddNote passes no id, so 0 is looked up. A null result falls back to a fresh note.
		long noteID = getIntent().getLongExtra("noteId", 0l);
		note = MaiKuStorageV2.getNoteBy_ID(noteID);
		if(note ==null){
			note = Note.newNote();
		}
		// Uses append rather than setText so the cursor ends after the existing content.
		editText.append(note.getContent());
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String editTextStr = editText.getText().toString();
				// Finds the first newline-terminated line that is not blank. Example: for "\n
				// Hello\nbody", end is 0 and the substring is blank, so end moves to 8, and "\n
				// Hello" trims to "Hello".
				int end = editTextStr.indexOf("\n");
				boolean foundTitle = false;
	 		    while(end != -1) {
	 		    	String title = editTextStr.substring(0, end);
	 		    	if(title.trim().length() == 0){
	 		    		end = editTextStr.indexOf("\n", end+1);
	 		    	}else{
	 		    		// Titles shorter than 20 characters are shown whole. Longer ones keep
	 		    		// their first 20 characters.
	 		    		if(title.trim().length()<20){
	 		    			noteTitleField.setText(title.trim());
	 		    		}else{
	 		    			noteTitleField.setText(title.trim().substring(0, 20));
	 		    		}
	 		    		foundTitle = true;
	 		    		break;
	 		    	}
	 		    }
	 		    // With no non-blank line ended by a newline, the preview falls back to the whole
	 		    // trimmed text, again capped at 20 characters.
	 		    if(!foundTitle){
		 		   int length = editTextStr.trim().length();
				   if(length <20){
					   noteTitleField.setText(editTextStr.trim());
				   }else{
					   noteTitleField.setText(editTextStr.trim().substring(0, 20));
				   }
	 		    }
			}
		});
		findViewById(R.id.quick_note_save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only finishes the screen, and the save itself happens in onPause.
				finish();
			}
		});
		UIUtil.popKeyboardWithEditText(editText,context);
	}
	
	public static void showNote(Context context,long noteId){
		Intent intent = new Intent();
		intent.setClass(context, QuickNoteEditActivity.class);
		// NEW_TASK allows a launch from outside an Activity. CLEAR_TOP closes activities stacked
		// above an existing instance of this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("noteId", noteId);
		context.startActivity(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Snapshot taken before any change, used to decide below whether anything needs storing.
		String oldTitle = note.getTitle();
		String oldContent = note.getContent();
		String contentString = editText.getText().toString();
		note.setContent(contentString);
		int length = contentString.length();
		// A title is derived here only when the note has none. Unlike the preview it is not
		// trimmed, and length below 21 keeps the whole text, so up to 20 characters.
		if (!StringUtil.hasText(note.getTitle())) {
			if(length>0){
				if(length <21){
					note.setTitle(contentString);
				}else{
					note.setTitle(contentString.substring(0, 20));
				}
			}else{
				note.setTitle("无标题笔记");
			}
		}
		// When nothing changed, only the widget reload is sent and storage is untouched.
		if(note.getTitle().equals(oldTitle)&&note.getContent().equals(oldContent)){
			editNoteWidgetFinish();
		}else{
			// On any change the title is always rebuilt from the content, replacing an earlier
			// title. Example: 25 characters of content give a 20-character title.
			if(length>0){
				if(length <21){
					note.setTitle(contentString);
				}else{
					note.setTitle(contentString.substring(0, 20));
				}
			}else{
				note.setTitle("无标题笔记");
			}
			
			note.setUpdateTime(new Date());
			MaiKuStorageV2.updateNote(note);
			// An id of 0 means the note has no stored row yet, so it is added before its status is
			// updated.
			if (note.get_ID() != 0) {// 该条Note已经存在
				MaiKuStorageV2.updateNoteByStatus(note, false);
			} else {
				MaiKuStorageV2.addNote(note);
				MaiKuStorageV2.updateNoteByStatus(note, false);
			}
			//Note修改以后的Activity结束操作
			editNoteWidgetFinish();
			// Sync starts only after the note is stored and the widget broadcast is sent.
			Inote.instance.startSyncByNormalAuto();//自动同步
		}
		UIUtil.hideKeyboardWithEditText(editText,context);
	}
	
	public void editNoteWidgetFinish() {
		Intent i = new Intent("com.sdo.note.widget_reload");
		i.putExtra("noteId", note.get_ID());
		this.sendBroadcast(i);
	}

	public static void showAddNote(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, QuickNoteEditActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
}
