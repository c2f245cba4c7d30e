/*
 * Stand-in for the sign-in SDK's one-tap phone login callback (not the SDK itself): see
 * com.quararex.woa.android.OpenAPI in this folder.
 */
package com.quararex.woa.android.callback;

public interface MobileLoginCallBack {
	/**
	 * Called on the main thread. code 0 means logged in, and token is the session id that the
	 * app hands to its own passport server; any other code is an error and token is null.
	 */
	public abstract void callBack(int code, String msg, String token);
}
