/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members only.
 */
package com.tencent.mm.sdk.openapi;

/** The chat app's answer to a request; errCode 0 means done. */
public abstract class BaseResp {
	public int errCode;
}
