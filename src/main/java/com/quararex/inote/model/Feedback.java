package com.quararex.inote.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feedback text and the sender's contact, posted as JSON by FeedbackActivity.
 */
public class Feedback {
	private String desc;
	private String email;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public JSONObject feedbackToJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("desc", desc);
		json.put("email", email);
		return json;
	}
}
