/*
 * Signs in against the stub server and polls until the main screen's push setup has done three
 * things. It has sent the device's JPush udid to the server as a push token, stored that udid as
 * the only tag in the "jpush" preferences, and set the "JPush" flag in the default preferences.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/** At its start the main screen registers the device for push with the server and the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Test
	public void theMainScreenRegistersTheDeviceForPush() {
		StubServer server = AppRunner.server();
		AppRunner.signIn("hal@notes.example", "hal12345");

		final String udid = JPushInterface.getUdid(AppRunner.app());
		AppRunner.waitUntil("the push registration", () -> server.getPushTokens().contains(udid));
		// The tag set must equal a set holding just the udid. If the set is missing, getStringSet
		// returns null and the wait keeps going.
		AppRunner.waitUntil("the device's tag", () -> Collections.singleton(udid).equals(AppRunner.app()
				.getSharedPreferences("jpush", Context.MODE_PRIVATE).getStringSet("tags", null)));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getBoolean("JPush", false));
	}
}
