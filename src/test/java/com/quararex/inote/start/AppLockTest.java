package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.activity.GestureSettingActivity;
import com.quararex.inote.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app lock: with a pattern set, the launch asks for it first. (With a password, each return to
 * the app asks for it: settings.PasswordLockTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	private static void setLock(String stored) {
		PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
				.putString("key_" + Inote.getUserID(), stored).commit();
	}

	@Test
	public void aLaunchWithAPatternSetAsksForThePattern() {
		AppRunner.signIn("eve@notes.example", "eve12345");
		setLock("pattern_1235789");
		AppRunner.closeAll();
		assertTrue(AppRunner.launch() instanceof WelcomeActivity);
		assertEquals(2, AppRunner.follow(GestureSettingActivity.class).getIntent().getIntExtra("operate_type", 0));
	}
}
