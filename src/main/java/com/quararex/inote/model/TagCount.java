package com.quararex.inote.model;

/**
 * A tag name with the number of notes that carry it, as TagCache holds it.
 */
public class TagCount {
	private String tagName;
	private int count;

	public TagCount(String tagName, int count) {
		this.tagName = tagName;
		this.count = count;
	}

	public String getTagName() {
		return tagName;
	}

	public int getCount() {
		return count;
	}
}
