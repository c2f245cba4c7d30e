/*
 * Pages through a list of ImageFilterPath entries with one inflated view per page. CameraPicLoader
 * draws each page's image and is also given the page's progress bar and close icon. Clicking the
 * close icon removes the entry from the list and calls OnPicEditorListener.onDelete if a listener
 * is set. The removal does not itself notify the pager, and getCount simply reads the current list
 * size. remove and clear pass through to the loader.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quararex.inote.R;
import com.quararex.inote.control.CameraPicLoader;
import com.quararex.inote.control.FilterListener;
import com.quararex.inote.control.OnPicEditorListener;
import com.quararex.inote.model.ImageFilterPath;

import java.util.ArrayList;

public class PicEditorPagerAdapter extends PagerAdapter {
	private ArrayList<ImageFilterPath> mList;
	private LayoutInflater mInflater;	
	private  CameraPicLoader cameraPicLoader;
	private OnPicEditorListener onPicEditorListener;
	public PicEditorPagerAdapter(Context context,ArrayList<ImageFilterPath> list,FilterListener filterListener) {
		// The list is kept by reference, so removals here also change the caller's list.
		mList = list;		
		cameraPicLoader = new CameraPicLoader(context,filterListener);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void  remove(String record) {
		cameraPicLoader.remove(record);
	}
	public void clear(){
		cameraPicLoader.clear();
	}
	
	public ArrayList<ImageFilterPath> getList() {
		return mList;
	}

	public void setList(ArrayList<ImageFilterPath> mList) {
		this.mList = mList;
	}

	public OnPicEditorListener getOnPicEditorListener() {
		return onPicEditorListener;
	}

	public void setOnPicEditorListener(OnPicEditorListener onPicEditorListener) {
		this.onPicEditorListener = onPicEditorListener;
	}

	/**
	 * Removes only when position is below the list size and reports whether it did. A negative
	 * position reaches ArrayList.remove and throws.
	 */
	public boolean removeList(int position){
		if (position < mList.size()) {
			mList.remove(position);
			return true;
		}
		return false;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast assumes the container is a ViewPager. A null object is ignored.
		if(object!=null){
			((ViewPager) container).removeView((View) object);
		}
		
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = mInflater.inflate(R.layout.picitemlayout, null);
		ImageView picImage = (ImageView) view.findViewById(R.id.capImage);
		ImageFilterPath imageFilterPath = mList.get(position);
		ProgressBar loadProgressBar = (ProgressBar)view.findViewById(R.id.loadProgressBar);
		ImageView capCloseImage = (ImageView) view.findViewById(R.id.capCloseImage);
		// position is fixed when the page is created, so a click removes whatever entry sits at
		// that index at click time.
		capCloseImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(removeList(position)){					
						if(onPicEditorListener!=null){
							onPicEditorListener.onDelete();
					}
					
				}
				
			}
		});
		cameraPicLoader.displayAttach(imageFilterPath, position, picImage, capCloseImage, loadProgressBar);
		container.addView(view);
		return view;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * instantiateItem returns the page view itself as the key, so identity comparison is enough.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
