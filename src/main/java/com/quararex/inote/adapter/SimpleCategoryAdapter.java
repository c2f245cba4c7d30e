/*
 * Binds a list of Category rows to two reusable row layouts. getItemViewType picks the layout from
 * getIsGroupName, so getView only gets a convertView of the matching kind. updateCategoryList
 * swaps the list and asks the list view to redraw.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.model.Category;

import java.util.List;

/**
 * The notebook picker's rows (CategoryChooseActivity): a section title for each group-name row, and
 * a notebook row with its note count for the others, sub-notebooks marked with a point and the
 * chosen notebook ticked.
 */
public class SimpleCategoryAdapter extends BaseAdapter {
	private final LayoutInflater mLayoutInflater;
	/**
	 * May be null; getCount then reports zero rows.
	 */
	private List<Category> mCategories;

	public SimpleCategoryAdapter(Context context, List<Category> categories) {
		mLayoutInflater = LayoutInflater.from(context);
		mCategories = categories;
	}

	public void updateCategoryList(List<Category> categories) {
		mCategories = categories;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCategories == null ? 0 : mCategories.size();
	}

	/**
	 * Null for a position past the notebooks (the list's footer).
	 */
	@Override
	public Category getItem(int position) {
		return position >= 0 && position < getCount() ? mCategories.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns: 0 for a group title and 1 for a
		// notebook row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// getItem gives null for positions outside the list, so this must only be called for
		// positions below getCount.
		return getItem(position).getIsGroupName() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = getItem(position);
		if (category.getIsGroupName()) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.categorygroup, parent, false);
			}
			((TextView) convertView.findViewById(R.id.group_title)).setText(category.getName());
			return convertView;
		}
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.categoryitem, parent, false);
		}
		// getAccessLevel may be null, so it is checked before the comparison; level 1 picks the
		// shared icons.
		boolean isShared = category.getAccessLevel() != null && category.getAccessLevel() == 1;
		ImageView icon = (ImageView) convertView.findViewById(R.id.expand_icon);
		// A nonzero parent id marks a sub-notebook, whose point icon gets 80 px of left padding.
		// The else branch resets the padding because the view may be recycled from a sub-notebook
		// row.
		if (category.get_pid() != 0) {
			icon.setPadding(80, 0, 0, 0);
			icon.setImageResource(isShared ? R.drawable.setting_greenpoint : R.drawable.setting_yellowpoint);
		} else {
			icon.setPadding(0, 0, 0, 0);
			icon.setImageResource(isShared ? R.drawable.list_sharenote01 : R.drawable.list_privatenote01);
		}
		((TextView) convertView.findViewById(R.id.category_title)).setText(category.getName());
		((TextView) convertView.findViewById(R.id.category_num)).setText("" + category.getNoteCount());
		convertView.findViewById(R.id.cate_select).setVisibility(category.isSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
