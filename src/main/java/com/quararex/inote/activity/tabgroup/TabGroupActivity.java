/*
 * Hosts child activities inside one tab and swaps their window views with slide animations.
 * startChildActivity launches a child through the LocalActivityManager and pushes its id and decor
 * view onto two parallel lists; it stops at two entries, so a tab holds its root screen plus at
 * most one pushed screen. The back key finishes the top child through onBackPressed, and Android
 * then calls finishFromChild, which animates back, destroys that child, pops both lists and
 * refreshes the screen now on top. The parent must be a TabManagerActivity, because
 * startChildActivity casts getParent() to it.
 */
package com.quararex.inote.activity.tabgroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.TagsStickyActivity;
import com.quararex.inote.service.AutoSyncService;

import java.util.ArrayList;

public class TabGroupActivity extends ActivityGroup {
	/**
	 * Parallel to mViewList: index i holds the LocalActivityManager id of the child whose decor
	 * view is at index i there.
	 */
	private ArrayList<String> mIdList;
	private ArrayList<View> mViewList;
	/**
	 * 控制节流
	 */
	private boolean isStaring = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mIdList == null)
			mIdList = new ArrayList<String>();
		if (mViewList == null)
			mViewList = new ArrayList<View>();
	}

	/** finish子Activity类，回到前一个页面 */
	@Override
	public void finishFromChild(Activity child) {
		int length = mIdList.size();
		// 至少两个页面，排除第一个空白页，才有必要执行退出
		if (length >= 2) {
			// 停止和释放当前View
			mViewList.get(length - 1).clearFocus();
			mViewList.get(length - 1).startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
			// 获得前一个View，并set焦点
			mViewList.get(length - 2).requestFocus();
			mViewList.get(length - 2).requestFocusFromTouch();
			mViewList.get(length - 2).startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			// 填充到myTabGroupActivity中来
			setContentView(mViewList.get(length - 2));
			// 释放当前activity类
			LocalActivityManager activityManager = getLocalActivityManager();
			// The top child is destroyed by its id, then removed at the same index from both lists
			// so they stay parallel.
			activityManager.destroyActivity(mIdList.get(length - 1), false);
			mIdList.remove(length - 1);
			mViewList.remove(length - 1);
			length = length - 1;
			// After the pop, length - 1 indexes the child now on top; a taglist child is
			// refreshed, a categorylist child gets list focus, and a failed lookup or cast is only
			// printed.
			String id = mIdList.get(length - 1);
			try {
				if (id.equals("taglist")) {
					TagsStickyActivity ta = (TagsStickyActivity) activityManager
							.getActivity(id);
					ta.refresh();
				} else if (id.equals("categorylist")) {
					CategoryListActivity cc = (CategoryListActivity) activityManager
							.getActivity(id);
					cc.requestListViewFocus();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/** 给子Activity类传递参数，开启新的Activity */
	public void startChildActivity(String activitypid, Intent intent) {
		// Both the re-entry flag and the two-view cap make extra calls return without starting
		// anything, e.g. a push while a second screen is shown is dropped.
		if (isStaring || mViewList.size() >= 2) {// 还在执行上一次的命令
			return;
		}
		isStaring = true;
		// 开启Activity，Id号和Intent
		Window window = getLocalActivityManager().startActivity(activitypid,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// CLEAR_TOP is added to the caller's intent; a null window leaves both lists and the
		// content unchanged.
		if (window != null) {
			mIdList.add(activitypid);
			mViewList.add(window.getDecorView());
			// Only the second view slides in over the root; the root view is shown without
			// animation.
			if (mViewList.size() == 2) {
				mViewList.get(0).startAnimation(
						AnimationUtils.loadAnimation(this,
								R.anim.slide_right_out));
				mViewList.get(1).startAnimation(
						AnimationUtils
								.loadAnimation(this, R.anim.slide_right_in));
				setContentView(mViewList.get(1));
			} else {
				setContentView(mViewList.get(mViewList.size() - 1));
			}
		}
		// isStaring is cleared whether or not a window came back, and the parent's
		// isFirstExit(false) runs on every call that passed the guard.
		isStaring = false;
		TabManagerActivity tabManagerActivity = (TabManagerActivity) getParent();
		tabManagerActivity.isFirstExit(false);
	}

	/** 覆写Activity类的KeyDown方法 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With only the root view left, false is returned so the back key is not consumed
			// here.
			if (mViewList.size() >= 2) {
				onBackPressed();
				handled = true;
			} else {
				handled = false;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Finishing the top child makes Android call finishFromChild on this group; an empty list
		// makes get(-1) throw, which is caught and printed.
		int size = mIdList.size();
		try {
			Activity activity = getLocalActivityManager().getActivity(
					mIdList.get(size - 1));
			activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Clears AutoSyncService.needLock before every activity started through this group.
		AutoSyncService.needLock = false;
		super.startActivity(intent);
	}
}
