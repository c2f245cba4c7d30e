/*
 * Callbacks a timeline screen implements for deleting a tag and clicking a tag item, both by list
 * position.
 */
package com.quararex.inote.control;

/**
 * 时间轴Activity需要实现的接口，包括删除标签和标签列表点击行为
 */
public interface TimelineListener {
	public void deleteTag(int position);
	public void onTagItemClick(int position);
}
