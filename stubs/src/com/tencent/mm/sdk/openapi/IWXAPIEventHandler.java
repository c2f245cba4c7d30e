/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members only.
 */
package com.tencent.mm.sdk.openapi;

/** Receives the requests and answers that the chat app sends back. */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
