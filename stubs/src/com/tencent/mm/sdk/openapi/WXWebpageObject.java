/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members only.
 */
package com.tencent.mm.sdk.openapi;

/** A web page to share. */
public class WXWebpageObject {
	public String webpageUrl;
}
