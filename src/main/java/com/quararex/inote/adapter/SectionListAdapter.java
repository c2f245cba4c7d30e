package com.quararex.inote.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list of sections, each a header followed by its rows. The delegate builds every view and
 * handles taps on rows; list positions are mapped to an IndexPath (section, row).
 */
public class SectionListAdapter extends BaseAdapter {

	public interface SectionListAdapterAdapterDelegate {
		int sectionCount();

		int rowsInSection(int section);

		View viewForRowAtIndexPath(IndexPath indexPath);

		View viewForHeaderInSection(int section);

		void itemSelectedAtIndexPath(IndexPath indexPath);
	}

	public static class IndexPath {
		public int section;
		/** The row within the section, or -1 for the section's header. */
		public int row;

		public IndexPath(int section, int row) {
			this.section = section;
			this.row = row;
		}
	}

	public SectionListAdapterAdapterDelegate delegate;

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IndexPath path = indexPathForPosition(position);
			if (path != null && path.row >= 0) {
				delegate.itemSelectedAtIndexPath(path);
			}
		}
	};

	/** The section and row at a list position; a header has row -1. */
	private IndexPath indexPathForPosition(int position) {
		int sections = delegate.sectionCount();
		for (int section = 0; section < sections; section++) {
			if (position == 0) {
				return new IndexPath(section, -1);
			}
			position--;
			int rows = delegate.rowsInSection(section);
			if (position < rows) {
				return new IndexPath(section, position);
			}
			position -= rows;
		}
		return null;
	}

	@Override
	public int getCount() {
		if (delegate == null) {
			return 0;
		}
		int count = 0;
		int sections = delegate.sectionCount();
		for (int section = 0; section < sections; section++) {
			count += 1 + delegate.rowsInSection(section);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return indexPathForPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		IndexPath path = indexPathForPosition(position);
		return path != null && path.row >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The delegate makes a new view for each call, so convertView is not reused.
		IndexPath path = indexPathForPosition(position);
		if (path.row < 0) {
			return delegate.viewForHeaderInSection(path.section);
		}
		return delegate.viewForRowAtIndexPath(path);
	}
}
