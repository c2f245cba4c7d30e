/*
 * Wraps an image link with an id that gets a random suffix. For links that match attachFileSite,
 * the user token is appended as an auth query and the image is flagged. A temp URL and a
 * downloaded flag start unset and false.
 */
package com.quararex.inote.model;

import com.quararex.inote.Inote;

import java.util.Random;

public class WebImage {
	public static final String attachFileSite = "http://files.\\w+.sdo.com/[^\"]+";
	private static Random random = null;

	private String id = null;
	private String uri = null;
	private boolean fromMKService = false;
	private String tempUrl = null;
	private boolean downLoaded = false;

	public WebImage() {
		super();
	}

	public WebImage(String id, String uri) {
		super();
		if (random == null) {
			random = new Random();
		}
		// nextInt can be negative, so the suffix runs from -999 to 999 and is appended as text,
		// e.g. id "abc" with 123456 gives "abc456", and with -123456 gives "abc-456".
		this.id = id + random.nextInt() % 1000;

		// matches needs the whole uri to fit the pattern, and a null uri throws
		// NullPointerException.
		if (uri.matches(attachFileSite)) {
			this.uri = uri + "?auth=" + Inote.getUserToken();
			this.fromMKService = true;
		} else {
			this.uri = uri;
		}
		setDownLoaded(false);
	}

	public String getTempUrl() {
		return tempUrl;
	}

	public void setTempUrl(String tempUrl) {
		this.tempUrl = tempUrl;
	}

	public String getId() {
		return id;
	}

	/**
	 * Takes the first 32 characters, which drops the random suffix when the base id is 32 long; a
	 * shorter id makes substring throw.
	 */
	public String getImageID() {
		return id.substring(0, 32);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUrl(String uri) {
		this.uri = uri;
	}

	public boolean isFromMKService() {
		return fromMKService;
	}

	public boolean isDownLoaded() {
		return downLoaded;
	}

	public void setDownLoaded(boolean downLoaded) {
		this.downLoaded = downLoaded;
	}

}
