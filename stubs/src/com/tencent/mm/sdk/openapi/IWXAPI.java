/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members only.
 */
package com.tencent.mm.sdk.openapi;

/** The link to the chat app; WXAPIFactory makes it. */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
