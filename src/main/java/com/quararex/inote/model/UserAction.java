/*
 * Describes one user event as a name, a value and a time, and fills in app version, download
 * channel and user id from global app state when it is built. The constants give the event names,
 * grouped as category, note, app, user and other. toContentValue writes only name, value and
 * formatted time to a row; id, version, channel and user stay out of it.
 */
package com.quararex.inote.model;

import android.content.ContentValues;

import com.quararex.inote.Inote;
import com.quararex.inote.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserAction {

	public static final String CATEGORY_CREATE = "category.create";
	public static final String CATEGORY_DELETE = "note.delete";
	public static final String CATEGORY_UPDATE = "note.update";

	public static final String NOTE_SEARCH = "note.search";
	public static final String NOTE_VIEW = "note.view";
	public static final String NOTE_CREATE = "note.create";
	public static final String NOTE_LIST = "note.list";

	public static final String NOTE_UPDATE = "note.update";
	public static final String NOTE_DELETE = "note.delete";

	public static final String APP_LAUNCH = "app.launch";
	public static final String APP_EXIT = "app.exit";
	public static final String APP_INSTALL = "app.install";
	public static final String APP_UNINSTALL = "app.uninstall";

	public static final String USER_REGISTER = "user.register";
	public static final String USER_LOGIN = "user.login";
	public static final String USER_LOGOUT = "user.logout";
	public static final String USER_SYNC = "user.sync";

	public static final String OTHER_NETWORK = "other.network";
	public static final String OTHER_RESOLUTION = "other.resolution";
	public static final String OTHER_MNO = "other.mno";

	/**
	 * Defaults to 0 until setId is called.
	 */
	private long id;
	private String name = null;
	private String value = null;
	private Date time = null;
	private String version = null;
	private String channel = null;
	private long user = 0;

	/**
	 * Version, channel and user come from the Inote instance and its current user rather than from
	 * arguments, so both must be available before any action is constructed.
	 */
	public UserAction(String name, String value, Date time) {
		super();
		this.name = name;
		this.value = value;
		this.time = time;
		this.version = AppUtil.getAppVersionName(Inote.instance);
		this.channel = AppUtil.getAppDownloadSource(Inote.instance);
		this.user = Long.valueOf(Inote.getUser_2().getUserId());
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public long getUser() {
		return user;
	}

	public void setUser(long user) {
		this.user = user;
	}

	/**
	 * time must be non-null, because SimpleDateFormat.format dereferences it.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("name", this.name);
		values.put("value", this.value);
		// A new formatter per call keeps it unshared, since SimpleDateFormat is not thread-safe;
		// the pattern gives zero-padded 24-hour time in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put("time", sdf.format(this.time));
		return values;
	}

	/**
	 * Includes every field, including those that toContentValue leaves out.
	 */
	@Override
	public String toString() {
		return "UserAction [id=" + id + ", name=" + name + ", value=" + value
				+ ", time=" + time + ", version=" + version + ", channel="
				+ channel + ", user=" + user + "]";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
