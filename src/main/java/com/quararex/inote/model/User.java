package com.quararex.inote.model;

/**
 * The signed-in account kept in the "settings" preferences (see util.Setting). The offline
 * "experience" user that works only on this device has the user id "-1".
 */
public class User {
	public static final String OFFLINE_USER_ID = "-1";

	private String token;
	private String userId;
	private String nickName;

	public User() {
	}

	public User(String token, String nickName, String userId) {
		this.token = token;
		this.nickName = nickName;
		this.userId = userId;
	}

	/** The older sign-in, which knows only the account id and the token. */
	public User(String userId, String token) {
		this(token, null, userId);
	}

	public boolean isOffLineUser() {
		return userId == null || OFFLINE_USER_ID.equals(userId);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
