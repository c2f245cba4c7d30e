/*
 * Binds search-result note rows from a cursor into the given layout, reading columns by fixed
 * index and caching child views in a NoteItem tag. Unencrypted rows are handed to a SummaryLoader,
 * which fills title, summary, date, attachment and lock views. Encrypted rows get empty detail
 * text, their title and lock views set directly. getCount is not overridden, so every cursor row
 * is shown.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.control.SummaryLoader;

public class SearchListAdapter extends CursorAdapter {
	private SummaryLoader summaryLoader;
	private int layout;

	public SearchListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context,  c);
		summaryLoader = new SummaryLoader(context);
		this.layout = layout;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NoteItem noteItem= null;
		if(view.getTag()==null){
			noteItem = new NoteItem();
			noteItem.title = (TextView)view.findViewById(R.id.note_title);
			noteItem.detail = (TextView)view.findViewById(R.id.note_detail);
			noteItem.imageView = (ImageView)view.findViewById(R.id.note_attach);			
			noteItem.lockView =  (ImageView)view.findViewById(R.id.note_lock);
			noteItem.lockTipText =  (TextView)view.findViewById(R.id.note_lock_tip);
			view.setTag(noteItem);
		}else{
			noteItem = (NoteItem)view.getTag();
		}
		// Fixed indices: 1 title, 2 time, 3 id, 7 encryption flag. The query must return columns
		// in this order, with a non-null title, or trim throws.
		long _id = cursor.getInt(3);
		int encry = cursor.getInt(7);
		String title = cursor.getString(1).trim();
		if(encry==0){
			String time = cursor.getString(2);
			if(time!=null){
				// A time made of exactly two space-separated parts is cut to its first part. Other
				// values pass through unchanged.
				String[] times = time.split(" ");
				if(times.length==2){
					time = times[0];
				}
			}
			summaryLoader.displaySummary(title,
					noteItem.detail, _id, cursor, time, noteItem.imageView, encry,
					noteItem.title,noteItem.lockView,noteItem.lockTipText);
		}else{
			// Cleared because a recycled view may still hold another row's summary. Only flag 1
			// makes the lock views visible.
			noteItem.detail.setText("");
			noteItem.lockView.setVisibility(encry==1?View.VISIBLE:View.GONE);
			noteItem.lockTipText.setVisibility(encry==1?View.VISIBLE:View.GONE);
			noteItem.title.setText(title);

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		return super.getView(position, convertView, parent);
	}

	/**
	 * Inflated against the parent but not attached, and the list attaches it.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent,false);
	}
	
	static class NoteItem{
		TextView title;
		TextView detail;
		ImageView imageView;
		ImageView lockView;
		TextView lockTipText;
	}


}
