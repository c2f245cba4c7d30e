package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;

/**
 * A row of the tags table. A tag made from a name belongs to the current user.
 */
public class Tag {
	private long id;
	private String name;
	private String color;
	private String uid;

	public Tag() {
	}

	public Tag(String name) {
		this.name = name;
		this.uid = Inote.getUserID();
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
		values.put("color", color);
		values.put("uid", uid == null ? Inote.getUserID() : uid);
		return values;
	}
}
