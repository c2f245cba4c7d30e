package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;

/**
 * A row of the tags table; it is stored for the current user.
 */
public class Tag {
	private long id;
	private String name;

	public Tag() {
	}

	public Tag(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("uid", Inote.getUserID());
		return values;
	}
}
