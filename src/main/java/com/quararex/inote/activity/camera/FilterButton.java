/*
 * A TextView that keeps its own checked flag and reports it as state_checked, so that a state-list
 * background follows it.
 */
package com.quararex.inote.activity.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * A filter choice in the photo editor. The checked one shows the state_checked look of its
 * background.
 */
public class FilterButton extends TextView implements Checkable {
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	private boolean mChecked;

	public FilterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is rebuilt only when the flag really changes.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that merging in the checked state fits in the array.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
