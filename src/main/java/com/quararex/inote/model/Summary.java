/*
 * Pairs a piece of summary text with an attachment count, both set in the constructor and
 * changeable through plain getters and setters.
 */
package com.quararex.inote.model;

public class Summary {
	private String summary;
	private int attachCount;

	public Summary(String text, int count) {
		super();
		this.summary = text;
		this.attachCount = count;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getAttachCount() {
		return attachCount;
	}

	public void setAttachCount(int attachCount) {
		this.attachCount = attachCount;
	}
}
