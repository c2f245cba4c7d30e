/*
 * Lets the user pick tags from a list of stored tags, add new tags, and return the selection to
 * the caller. The starting selection arrives as a comma-separated "tags" extra and is split into a
 * set that the list adapter holds. Row clicks toggle entries in that set and the add button adds
 * to it. Saving joins the set back with commas into the result intent. The cursor and adapter are
 * built on the first resume and requeried on later ones.
 */
package com.quararex.inote.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quararex.inote.R;
import com.quararex.inote.adapter.TagsAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagChooseActivity extends ListActivity {

    private EditText tagEditText;// 标记文字记录

    /**
     * Comma-separated starting selection, never null once onCreate has run.
     */
    private String tags = "";

    private View viewEmpty;
    
    private Cursor mCursor;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags_choose_list);
        initView();
        // A missing extra becomes empty, so the split in refresh still works.
        tags = getIntent().getStringExtra("tags");
        if (tags == null) {
            tags = "";
        }
        
    }

    private void initView() {
        viewEmpty=findViewById(R.id.empty);
        tagEditText = (EditText) findViewById(R.id.tag_edit_text);
        listView=getListView();
        listView.setOnItemClickListener(onCursorItemClickListener);
        listView.setOnCreateContextMenuListener(this);
        findViewById(R.id.nav_back_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tag_add_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String tagName = tagEditText.getText().toString();
                // Blank or whitespace-only names are ignored. A new tag is stored and marked
                // selected, and the cursor is requeried so its row appears.
                if (tagName != null && tagName.trim().length() > 0) {
                    TagsAdapter adapter = (TagsAdapter) listView.getAdapter();
                    MaiKuStorageV2.addTag(new Tag(tagName));
                    adapter.getTags().add(tagName);
                    adapter.getCursor().requery();
                    adapter.notifyDataSetChanged();
                    tagEditText.setText("");
                }
            }
        });
        
        findViewById(R.id.tag_save_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                TagsAdapter adapter = (TagsAdapter) getListView().getAdapter();
                // The adapter's set holds the whole selection. Joining with commas mirrors the
                // split in refresh.
                String tagString = StringUtil.join(adapter.getTags(), ",");
                Intent intent = new Intent();
                intent.putExtra("tags", tagString);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    
    private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {

        // toggles the selection of the clicked tag
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TagsAdapter adapter =(TagsAdapter)parent.getAdapter();
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            // Column 1 of the tag cursor holds the tag name.
            String tag = cursor.getString(1);
            Set<String> tags=adapter.getTags();
            if(tags.contains(tag)){
                tags.remove(tag);
            }else{
                tags.add(tag);
            }
            adapter.notifyDataSetChanged();
        }
        
    };

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public static void show(Context context, long _noteID) {
        Intent intent = new Intent();
        intent.setClass(context, TagChooseActivity.class);
        intent.putExtra("noteID", _noteID);
        context.startActivity(intent);
    }

    private void refresh() {
        // Only the first call builds the cursor and adapter; later resumes just requery, which
        // keeps the current selection.
        if (mCursor == null) {
            mCursor = MaiKuStorageV2.getTagListCursor();
            // An empty tag table is filled from the user's tags, and the cursor is requeried
            // before use.
            if (mCursor.getCount() == 0) {// 迁移
                List<String> tagList = MaiKuStorageV2.getAllTagListByUserId();
                for (String tag : tagList) {
                    MaiKuStorageV2.addTag(new Tag(tag));
                }
                mCursor.requery();
            }
            // Lets the activity deactivate and requery the cursor in step with its lifecycle.
            startManagingCursor(mCursor);
            TagsAdapter adapter =new TagsAdapter(this, R.layout.tagitem, mCursor, new String[] {
                    "name"
            }, new int[] {
                    R.id.tag_item_name
            }, false);
            // Splitting "" yields one empty string, which is removed so an empty selection becomes
            // an empty set. For example, "a,,b" gives {a, b}.
            Set selectedTags=new HashSet(Arrays.asList(tags.split(",")));
            selectedTags.remove("");
            adapter.setTags(selectedTags);
            listView.setAdapter(adapter);
        } else {
            mCursor.requery();
        }
        int count = mCursor.getCount();
        // Shows the empty view only when the table has no tags.
        if (count == 0) {
            listView.setEmptyView(viewEmpty);
       }
    }
}
