/*
 * Cursor adapter for note cards that leaves all filling of a row to HorizontalNoteLoader. bindView
 * caches a row's views in a NoteItem tag, then passes the note id from cursor column 3, the cursor
 * and those views to the loader. selectID is only stored and returned here.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.control.HorizontalNoteLoader;

public class HorizontalNoteAdapter extends SimpleCursorAdapter {
    private int width;
    private HorizontalNoteLoader horizontalNoteLoader;
    private long selectID = 0;

    public long getSelectID() {
        return selectID;
    }

    public void setSelectID(long selectID) {
        this.selectID = selectID;
    }

    private class NoteItem {
        TextView title;
        TextView detail;
        ImageView thumbnail;
        View bgView;
    }

    public HorizontalNoteAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 100dp converted to pixels: at density 2.0 that is 200, and the loader receives it as its
        // width.
        this.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                displayMetrics);
        horizontalNoteLoader = new HorizontalNoteLoader(context, width);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NoteItem noteItem =null;
        // A view with no tag is a new row. Its views are looked up once and kept in the tag for
        // every later bind.
        if(view.getTag() == null) {
            noteItem = new NoteItem();
            noteItem.title = (TextView) view.findViewById(R.id.note_title);
            noteItem.detail = (TextView) view.findViewById(R.id.note_detail);
            noteItem.thumbnail = (ImageView) view.findViewById(R.id.note_thumbnail);
            noteItem.bgView = view;
            view.setTag(noteItem);
        } else {
            noteItem = (NoteItem) view.getTag();
        }
        // Column index 3 depends on the order of columns in the cursor's query.
        // SimpleCursorAdapter has moved the cursor to the row being bound before calling bindView.
        horizontalNoteLoader.displayHorizontalNote(cursor.getLong(3), cursor, noteItem.title
                , noteItem.detail, noteItem.thumbnail);
    }
}
