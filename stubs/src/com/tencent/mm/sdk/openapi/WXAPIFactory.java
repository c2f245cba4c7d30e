/*
 * Stand-in for the chat app's share SDK (the SDK and the app can't be had here): called members
 * only. There is no chat app: isWXAppInstalled() answers appInstalled (false unless a test sets
 * it), and sendReq keeps the request in lastReq, so a test can read what was sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static boolean appInstalled;
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return appInstalled;
			}

			@Override
			public boolean isWXAppInstalled() {
				return appInstalled;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return appInstalled;
			}
		};
	}
}
