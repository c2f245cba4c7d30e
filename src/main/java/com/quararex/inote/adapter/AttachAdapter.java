/*
 * Binds attachment rows from a cursor, showing the file name, the size and a marker for whether
 * the file exists locally. Columns are read by position: 2 for the file name, 4 for the size and 6
 * for the owning note id.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.model.AttachFile;

import java.io.File;

public class AttachAdapter extends SimpleCursorAdapter {
	
	public AttachAdapter(Context context, int layout, Cursor c, String[] from,int[] to) {
		super(context, layout, c, from, to);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AttachItem attachItem =null;
		// The first bind of a row view caches its child views in the tag, and later binds reuse
		// them.
		if(view.getTag()==null){
			attachItem = new AttachItem();
			attachItem.title = (TextView) view.findViewById(R.id.attach_title);
			attachItem.size=(TextView) view.findViewById(R.id.attach_size);
			attachItem.cacheIcon=view.findViewById(R.id.list_select_icon);
			
			view.setTag(attachItem);
		}else{
			attachItem=(AttachItem)view.getTag();
		}
		
		String fileName =cursor.getString(2);
		
		AttachFile attachFile=new AttachFile();
		attachFile.setNote_id(cursor.getLong(6));
		attachFile.setFileName(fileName);
		File file = attachFile.getFile();
		// INVISIBLE keeps the marker's space, so titles line up whether or not a local copy
		// exists.
		if(file.exists()){
			attachItem.cacheIcon.setVisibility(View.VISIBLE);
		}else{
			attachItem.cacheIcon.setVisibility(View.INVISIBLE);
		}		
		
		attachItem.title.setText(fileName);	
		attachItem.size.setText(String.valueOf(cursor.getInt(4)));
	}
	
	static class AttachItem {
		TextView title;
		TextView size;
		View cacheIcon;		
	}	
}
