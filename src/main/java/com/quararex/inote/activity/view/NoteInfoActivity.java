/*
 * Shows a one-section list of seven facts about a single note: category, update time, creation
 * time, source URL, tag count, attachment count and character count. onCreate reads the note id
 * from the intent, attaches a SectionListAdapter that calls back into this activity for the
 * header, rows and clicks, and starts NoteDetailTask. The task loads the note, its attachment
 * count and its category in the background and stores them in fields. onPostExecute sets the
 * adapter again so every row is rebuilt from those fields. Until then, the rows show their labels
 * with default or empty values.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.activity.SimpleBaseActivity;
import com.quararex.inote.adapter.SectionListAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.Setting;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UserTask;

import java.text.SimpleDateFormat;

import org.jsoup.Jsoup;

public class NoteInfoActivity extends SimpleBaseActivity implements
		SectionListAdapter.SectionListAdapterAdapterDelegate{

	private long note_id;
	private ListView listView;
	private SectionListAdapter adapter;
	private Note note;
	private long attachCount;
	private Category category;
	private String tagcount;
	private SimpleDateFormat dateFormat=null;
	private LayoutInflater inflater;
	private int countTotal=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_info_view);
		dateFormat=Setting.getSystemDateFormat(getBaseContext());
		// Defaults to 0 when the intent carries no "id" extra.
		note_id = getIntent().getLongExtra("id", 0);
		listView = (ListView) findViewById(R.id.info_list);
		listView.setDivider(null);
		adapter = new SectionListAdapter();
		// The delegate is set before the adapter is attached, because the list may ask for rows as
		// soon as the adapter is set.
		adapter.delegate = this;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter.itemClickListener);
		inflater = LayoutInflater.from(this);

		findViewById(R.id.nav_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.still,
								R.anim.flydowncommon);
					}
				});
		overridePendingTransition(R.anim.flyupcommon, R.anim.still);

		new NoteDetailTask().execute();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Starts this activity for one note, passing its id under the "id" key that onCreate reads
	 * back.
	 */
	public static void show(Context context, long _id) {
		Intent intent = new Intent();
		intent.putExtra("id", _id);
		intent.setClass(context, NoteInfoActivity.class);
		context.startActivity(intent);
	}

	private class NoteDetailTask extends
			UserTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {
			// Runs off the main thread. note is dereferenced without a null check, so the id must
			// match a stored note.
			note = MaiKuStorageV2.getNoteBy_ID(note_id);
			attachCount = MaiKuStorageV2
					.getAttachCountByNote_id(note_id);
			category = MaiKuStorageV2.getCategoryBy_ID(note
					.getCate_id());
			// A note whose category cannot be found is shown under a placeholder category with the
			// default name.
			if (category == null) {
				category = new Category();
				category.setName(getString(R.string.default_category));
			}
			String tag = note.getTags();
			tagcount = "0";
			// Tags are comma-separated. For example, "a,b,c" gives 3, and "a,b," gives 2 because
			// split drops trailing empty strings.
			if (StringUtil.hasText(tag)) {
				String[] tags = tag.split(",");
				tagcount = tags.length + "";
			}
			// Jsoup strips the HTML to its visible text. The count is the character length,
			// including spaces; for example, "<p>Hi there</p>" becomes "Hi there", which gives 8.
			String text=Jsoup.parse(note.getContent()).text();
			if(!StringUtil.isEmpty(text)){
				countTotal=text.length();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Setting the same adapter again makes the list recreate every row with the loaded
			// values.
			listView.setAdapter(adapter);
		}
	}

	@Override
	public int sectionCount() {
		return 1;
	}

	@Override
	public int rowsInSection(int section) {
		// The fixed row count matches switch cases 0 to 6 below.
		return 7;
	}

	@Override
	public View viewForRowAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		// A new row view is inflated for every call; views are not recycled.
		View v = inflater.inflate(R.layout.setting_row, null);
		View iconView = v.findViewById(R.id.img_setting_row_ico);
		iconView.setVisibility(View.GONE);
		TextView arrow = (TextView) v.findViewById(R.id.text);
		arrow.setTextSize(16);
		TextView detail = (TextView) v.findViewById(R.id.detailtext);
		switch (indexPath.row) {
		case 0:
			arrow.setText(getString(R.string.note_info_category_name_label));
			// category is null only before the task finishes; after that the task guarantees a
			// value.
			if(this.category !=null ){
				detail.setText(category.getName());
			}else{
				detail.setText(R.string.category_default_label);
			}
			break;
		case 1:
			arrow.setText(getString(R.string.note_info_update_time_label));
			if(note!=null){
				detail.setText(dateFormat.format(note.getUpdateTime()));
			}
			
			break;
		case 2:
			if(note!=null){
				arrow.setText(getString(R.string.note_info_create_time_label));
				detail.setText(dateFormat.format(note.getCreateTime()));
			}
			
			break;
		case 3:
			arrow.setText(getString(R.string.note_info_source_url_label));
			if(note!=null){
				// Empty or missing URLs are shown as placeholder text. URLs starting with "http",
				// which includes "https", are colored so they look like links; tapping that row
				// opens them.
				String url = note.getSourceUrl();
				if(TextUtils.isEmpty(url)){
					detail.setText("无");
				}else{
					detail.setText(url);
					if(url.startsWith("http")){
						detail.setTextColor(getResources().getColor(R.color.accout_name_color));
					}
				}
				if (url == null || "".equals(url)) {
					url = "无";
				}
				detail.setText(url);	
			}			
			break;
		case 4:
			arrow.setText(getString(R.string.note_info_tag_count_label));
			detail.setText(tagcount);
			break;
		case 5:
			arrow.setText(getString(R.string.note_info_attach_count_label));
		    detail.setText(attachCount+"");
			break;
		case 6:
			arrow.setText(getString(R.string.word_count));
			detail.setText(countTotal+"");
			break;
		}
		return v;
	}

	@Override
	public View viewForHeaderInSection(int section) {
		View v = inflater.inflate(R.layout.setting_header, null);
		TextView text = (TextView) v.findViewById(R.id.text);
		// The header is blank until the note is loaded, and then shows the note's title.
		if (note != null) {
			text.setText(note.getTitle());
		}
		return v;
	}

	@Override
	public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath indexPath) {
		// Only the source URL row responds to taps, and only once the note is loaded.
		if(indexPath.row == 3 && note != null) {
			String noteSource = note.getSourceUrl();
			if(!TextUtils.isEmpty(noteSource) && noteSource.startsWith("http")) {
				IntentUtils.openURI(this, noteSource);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity with a slide-down exit animation and then still passes
		// the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.still, R.anim.flydowncommon);
		}
		return super.onKeyDown(keyCode, event);
	}

}
