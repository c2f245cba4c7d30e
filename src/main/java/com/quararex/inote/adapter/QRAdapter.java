/*
 * Lists stored QR entries from a cursor, and getView does all the binding itself. For each row it
 * decodes the "bitmap" blob into the image, shows the "content" text passed through
 * StringUtil.left with a limit of 40, and shows a close icon only in delete mode. setDeleteMode
 * rebinds the visible rows through notifyDataSetChanged, so every row switches its close icon
 * together.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.control.QRLoader;
import com.quararex.inote.util.StringUtil;

public class QRAdapter extends CursorAdapter {

	private LayoutInflater mLayoutInflater = null;
	private boolean isDeleteMode = false;
	private QRLoader qrLoader;
	public boolean isDeleteMode(){
		return isDeleteMode;
	}
	/**
	 * Notifying right away makes the list re-run getView, so each row picks up the new close-icon
	 * visibility.
	 */
	public void setDeleteMode(boolean mode){
		isDeleteMode = mode;
		this.notifyDataSetChanged();
	}
	public QRAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		init();
	}

	public QRAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		init();
	}

	/**
	 * adapter初始化操作，比如inflater的获取
	 */
	private void init() {
		// Uses mContext set by the CursorAdapter constructor, so init has to follow super in both
		// constructors.
		qrLoader=  new QRLoader(mContext);
		mLayoutInflater = LayoutInflater.from(mContext);

	}

	/**
	 * Empty because getView is overridden and never calls the CursorAdapter path that uses newView
	 * and bindView.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Intentionally blank
		// 数据展示，在getView里已处理
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Intentionally blank
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QRHolder viewHolder;
		if(convertView==null){
			// Inflated with no parent, so the root layout parameters from the XML are not applied.
			// The holder keeps the three child views in the tag for reuse.
			convertView = mLayoutInflater.inflate(R.layout.qritemlayout, null);
			viewHolder = new QRHolder();
			viewHolder.qrImageView = (ImageView)convertView.findViewById(R.id.qrImage);
			viewHolder.qrTextView = (TextView)convertView.findViewById(R.id.qrTextView);
			viewHolder.qrCloseImageView = (ImageView)convertView.findViewById(R.id.qrCloseImage);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (QRHolder)convertView.getTag();
			
		}
		
		
		// If the cursor cannot move to position, the view is returned unbound, showing whatever a
		// recycled view held before.
		if(mCursor.moveToPosition(position)){
			byte[] byteData = mCursor.getBlob(mCursor.getColumnIndexOrThrow("bitmap"));			
			// A null blob clears whatever bitmap the recycled view already shows.
			if(byteData!=null){
				// BitmapFactory returns null for bytes it cannot decode, which leaves the image
				// empty.
				Bitmap bitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
				viewHolder.qrImageView.setImageBitmap(bitmap);
			}else{
				viewHolder.qrImageView.setImageBitmap(null);
			}
			String content = mCursor.getString(mCursor.getColumnIndexOrThrow("content"));	
			// Only non-empty content is passed to StringUtil.left, and empty or null content is
			// set as it is.
			if(!StringUtil.isEmpty(content)){
				content = StringUtil.left(content, 40, "");
			}
			viewHolder.qrTextView.setText(content);
			if(isDeleteMode){				
				viewHolder.qrCloseImageView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.qrCloseImageView.setVisibility(View.GONE);
			}
			
		}
		return convertView;
	}

	private class QRHolder {
		ImageView qrImageView;//二维码
		TextView qrTextView;//内容
		ImageView qrCloseImageView;//关闭
	}

}
