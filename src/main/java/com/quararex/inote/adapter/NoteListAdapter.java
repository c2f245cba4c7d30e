/*
 * Binds note rows from a cursor into the given layout and caches each row's child views in a
 * NoteItem tag. Unencrypted rows are passed to a SummaryLoader, which fills the title, summary,
 * date, attachment and lock views; encrypted rows are filled directly. getCount reports at most
 * the public count field, 20 by default, so rows past that limit stay hidden until count is
 * raised. remove and clear pass straight through to the loader.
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

public class NoteListAdapter extends CursorAdapter {
	public int count = 20;
	private SummaryLoader summaryLoader;
	private int layout;

	public NoteListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		
		super(context,  c);
		summaryLoader = new SummaryLoader(context);
		this.layout = layout;
		count = 20;
	}
	/**
	 * Clamps count to the cursor. With 50 rows and count 20 it returns 20, and with 8 rows it
	 * returns 8. A count of 35 set from outside stays 35 while the cursor has at least 35 rows. A
	 * cursor with exactly 20 rows leaves a smaller count unchanged. A null cursor resets count to
	 * 0.
	 */
	@Override
	public int getCount() {
		Cursor cur = getCursor() ;
		if(cur==null){
			count = 0;
		}else if(count >cur.getCount()||cur.getCount()<20){
			count = cur.getCount();
		}else if(cur.getCount()>20 && count<20){
			count = 20;
		}
		return  count;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NoteItem noteItem = null;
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
		// Columns are read by fixed index (1 title, 2 time, 3 id, 7 encryption flag), so the
		// query's column order must match. The title column must not be null, or trim throws.
		long _id = cursor.getInt(3);
		int encry = cursor.getInt(7);
		String title = cursor.getString(1).trim();
		if(encry==0){
			String time = cursor.getString(2);
			if(time!=null){
				// When the time splits on a space into exactly two parts, only the first part is
				// kept. Any other shape is passed on whole.
				String[] times = time.split(" ");
				if(times.length==2){
					time = times[0];
				}
			}
			summaryLoader.displaySummary(title,
					noteItem.detail, _id, cursor, time, noteItem.imageView, encry,
					noteItem.title,noteItem.lockView,noteItem.lockTipText);
		}else{
			// The detail text is cleared because a recycled view may still hold another note's
			// summary. Lock views show only for flag 1, so other non-zero flags hide them.
			noteItem.detail.setText("");
			noteItem.lockView.setVisibility(encry==1?View.VISIBLE:View.GONE);
			noteItem.lockTipText.setVisibility(encry==1?View.VISIBLE:View.GONE);
			noteItem.title.setText(title);
		}
	}

	public void remove(String path){
		summaryLoader.remove(path);
	}
	public void clear(){
		summaryLoader.clear();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * The row is inflated against the parent without being attached, and ListView adds it itself.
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
