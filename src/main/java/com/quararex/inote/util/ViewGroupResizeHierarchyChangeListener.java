/*
 * Animates a parent's height as its children come and go. Set as the hierarchy listener, it
 * measures each added or removed child and passes runAnimation a target of getToHeight plus or
 * minus that child's height.
 */
package com.quararex.inote.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupResizeHierarchyChangeListener extends ViewGroupResizeAnimation implements ViewGroup.OnHierarchyChangeListener {



	/**
	 * @param parent
	 * @param duration
	 */
	public ViewGroupResizeHierarchyChangeListener(View parent, int duration) {
		super(parent,duration);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewAdded(android.view.View, android.view.View)
	 */
	@Override
	public void onChildViewAdded(View parent, View child) {
			int addingHeight = findViewHeight(child);
			runAnimation(getToHeight() + addingHeight);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewRemoved(android.view.View, android.view.View)
	 */
	@Override
	public void onChildViewRemoved(View parent, View child) {
			int addingHeight = findViewHeight(child);
			runAnimation(getToHeight() - addingHeight);
	}

	/**
	 * A child that has not been measured yet is measured with 0 specs, which means UNSPECIFIED, so
	 * it reports its natural height.
	 */
	private int findViewHeight(View child) {
		if (child.getMeasuredHeight() == 0) {
			child.measure(0, 0);
		}
		return child.getMeasuredHeight();
	}

}
