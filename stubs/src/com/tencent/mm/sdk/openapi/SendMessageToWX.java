/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members only.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	/** Sends a message to a chat (WXSceneSession) or to the timeline (WXSceneTimeline). */
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
