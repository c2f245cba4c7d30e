/*
 * Lets the user pick tags for a note, starting from the comma-separated "tags" extra in the
 * launching intent and handing the final selection back as a "tags" result extra. TagLoader reads
 * every tag name for the current user on a background thread into mAllTagsList, then builds one
 * toggleable chip per name. Toggling a chip edits mSelectedTagsList, which addSelectTag redraws as
 * coloured chips. New names go through saveNewTag and AddTagTask, which stores them and then
 * reruns TagLoader. The loading dialog shown in onCreate stays up until the first TagLoader
 * finishes.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.TagsViewGroup;
import com.quararex.inote.adapter.TagCursorAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagPickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private TagCursorAdapter adapter;
	private Cursor mCursor;
	private EditText tagEditText;
	private TagsViewGroup tagsViewGroup;
	
	private List<String> mSelectedTagsList=new ArrayList<String>();
	private List<String> mAllTagsList=new ArrayList<String>();
	private TagsViewGroup tagGridView;
	private TagLoader tagLoader;
	private Button newButton;
	private String tags;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagpickerlayout);
		// Stretches the window to the full display width while keeping its height to its content.
		Window w =getWindow();
		 WindowManager mManager =w.getWindowManager();
		 Display d = mManager.getDefaultDisplay();
		 android.view.WindowManager.LayoutParams lp=w.getAttributes();
		 lp.height  =WindowManager.LayoutParams.WRAP_CONTENT;
		 lp.width =  d.getWidth();
		 getWindow().setAttributes(lp);
		tags = getIntent().getStringExtra("tags");
		if(StringUtil.isEmpty(tags)){
			tags="";
		}
		tagGridView=(TagsViewGroup) findViewById(R.id.tagGridView);
		tagsViewGroup=(TagsViewGroup) findViewById(R.id.tagSelectGroup);
		
		findViewById(R.id.okButton).setOnClickListener(this);
		tagEditText=(EditText) findViewById(R.id.tagEditText);
		newButton = (Button) findViewById(R.id.newButton);
		newButton.setOnClickListener(this);
		showDialog(DIALOG_LOADING);
		// An empty or missing extra becomes "", which splits to a single empty string;
		// addSelectTag skips that entry, so no blank chip appears. "a,b" becomes two entries.
		String[] tagNames = tags.split(",");
		for(String t:tagNames){
			mSelectedTagsList.add(t);
		}
		tagLoader = new TagLoader();
		tagLoader.execute();
	}
	
	/**
	 * Joins the selection with commas (["a","b"] gives "a,b") and returns it with RESULT_OK before
	 * closing with a slide-down animation.
	 */
	private void saveNoteTags(){
		String tags = StringUtil.join(mSelectedTagsList, ",");
		Intent intent = new Intent();
		intent.putExtra("tags", tags);
		setResult(RESULT_OK, intent);
		this.finish();
		this.overridePendingTransition(R.anim.still,R.anim.flydowncommon);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		tagEditText.clearFocus();
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		String name = c.getString(1);
		Set<String> set = adapter.getTags();
		if (set.contains(name)) {
			set.remove(name);
		} else {
			set.add(name);
		}
		adapter.setTags(set);
		addSelectTag();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.okButton){
			saveNoteTags();
		}else if(v.getId()==R.id.newButton){
			saveNewTag();
		}
	}
	
	/**
	 * Strips ASCII and full-width punctuation, including commas, then trims. For example, " a#b "
	 * becomes "ab". Null or empty input gives "".
	 */
	public static String stringFilter(String str){
		if(StringUtil.isEmpty(str))return "";
		String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"; 
		try {
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str); 
			return m.replaceAll("").trim();
		} catch (Exception e) {
		}
		return "";
   }

	private void saveNewTag() {
		String value = tagEditText.getText().toString();
		// An exact match with an existing tag name is blanked here. It then falls into the
		// empty-name toast below instead of being stored again.
		if(mAllTagsList.contains(value)) {
			value = "";
		}
		value = stringFilter(value);
		if(StringUtil.isEmpty(value)){
			Toast.makeText(getBaseContext(), R.string.tag_edit_empty_error_tip, Toast.LENGTH_SHORT).show();
		}else{
			// The 20-character limit applies to the filtered text, so removed punctuation does not
			// count toward it.
			if(value.length()>20){
				Toast.makeText(getBaseContext(), R.string.add_tag_tip,Toast.LENGTH_LONG).show();
				return;
			}
			value = value.replaceAll("\n", "");
			value = value.replaceAll("\r", "");
			new AddTagTask(value.trim()).execute();
		}
	}

	/**
	 * Rebuilds the selected-tag strip from mSelectedTagsList, skipping empty names and later
	 * duplicates. Colours cycle through green, blue and yellow by shown position, so the fourth
	 * chip is green again.
	 */
	private void addSelectTag() {
		tagsViewGroup.removeAllViews();
		int idx=0;
		Set<String> tSet = new HashSet<String>();
		for(String tag : mSelectedTagsList){
			if(StringUtil.isEmpty(tag)) continue;
			if(tSet.contains(tag)){
				continue;
			}
			tSet.add(tag);
			TextView textView = (TextView)LayoutInflater.from(getBaseContext()).inflate(R.layout.tagtextvielayout, null);
			textView.setText(tag);
			int t = idx%3;
			int res = R.drawable.tag_green;
			if(t==0){
				res = R.drawable.tag_green;
			}else if(t==1){
				res = R.drawable.tag_blue;
			}else if(t==2){
				res = R.drawable.tag_yellow;
			}
			textView.setBackgroundResource(res);
			tagsViewGroup.addView(textView);
			idx++;
		}
		findViewById(R.id.tagMainLayout).postInvalidate();
	}
	
	private class TagLoader extends AsyncTask<Void, Void, Void> {
		
		private Set<String> netSet;
	
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and fills the shared mAllTagsList from column 1 of the tag
			// cursor. The cursor is closed here, before onPostExecute builds the chips on the UI
			// thread.
			mCursor = MaiKuStorageV2.getTagListCursor(Inote.getUserID());
			mAllTagsList.clear();
			if (mCursor != null) {
				mCursor.move(-1);
				while (mCursor.moveToNext()) {
					mAllTagsList.add(mCursor.getString(1));
				}
				mCursor.close();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tagGridView.removeAllViews();
			for(final String tagName:mAllTagsList){
				final TextView textView = (TextView)LayoutInflater.from(getBaseContext()).inflate(R.layout.tagtextvielayout, null);
				// A chip starts in the active style when its name is already in the selection.
				textView.setBackgroundResource(mSelectedTagsList.contains(tagName)?R.drawable.tag_gray_active:R.drawable.tag_gray);
				textView.setText(tagName);
				textView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Each click flips the tag's membership in mSelectedTagsList and its chip
						// style, then redraws the selected strip.
						if(mSelectedTagsList.contains(textView.getText())){
							mSelectedTagsList.remove(tagName);
							textView.setBackgroundResource(R.drawable.tag_gray);
						}else{
							mSelectedTagsList.add(tagName);
							textView.setBackgroundResource(R.drawable.tag_gray_active);
						}
						addSelectTag();
					}
				});
				tagGridView.addView(textView);
			}
			addSelectTag();
			// Dismisses the dialog shown by onCreate or by AddTagTask.onPreExecute once the chips
			// are built.
			removeDialog(DIALOG_LOADING);
		}
	}
	
	private class AddTagTask extends AsyncTask<Void, Void, Void>{

		private String value = "";
		
		
		public AddTagTask(String value) {
			super();
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Each comma-separated piece of the value is stored as its own Tag.
			String[] tagNames = value.split(",");
			for(String tagName:tagNames){
				MaiKuStorageV2.addTag(new Tag(tagName));
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_LOADING);
			tagEditText.setText("");
			// Reloads the tag list after the insert so the new name appears as a chip. The edit
			// box is cleared first.
			tagLoader = new TagLoader();
			tagLoader.execute();
		}
		
	}
	
	/**
	 * Id shared by every showDialog and removeDialog call in this activity. onCreateDialog maps it
	 * to a non-cancelable, indeterminate progress dialog.
	 */
	private final int DIALOG_LOADING =1;
	
	protected Dialog onCreateDialog(int id) {
		Dialog progressDialog = null;
		switch (id) {
		case DIALOG_LOADING:
			progressDialog = new ProgressDialog(this);
			((ProgressDialog)progressDialog).setMessage(getString(R.string.loading));
			((ProgressDialog)progressDialog).setIndeterminate(true);
			((ProgressDialog)progressDialog).setCancelable(false);
			break;
		default:
			break;
		}
		return progressDialog;
	}

}
