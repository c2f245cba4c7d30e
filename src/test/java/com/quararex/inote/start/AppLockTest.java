package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.GestureSettingActivity;
import com.quararex.inote.activity.PwdSettingActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app lock: with a password or a pattern set, coming back to the app asks for it first. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	private static void setLock(String stored) {
		PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
				.putString("key_" + Inote.getUserID(), stored).commit();
	}

	/** The user leaves the app for another and comes back to this screen. */
	private static void leaveAndComeBack(TabManagerActivity main) {
		AppRunner.controller(main).pause().stop().restart().start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void eachReturnAsksForThePasswordFirst() {
		TabManagerActivity main = AppRunner.signIn("dan@notes.example", "dan12345");
		setLock("1357");

		leaveAndComeBack(main);
		PwdSettingActivity lock = AppRunner.follow(PwdSettingActivity.class);
		assertEquals(2, lock.getIntent().getIntExtra("operate_type", 0));
		((EditText) lock.findViewById(R.id.p_editviewide)).setText("1357");
		assertTrue(lock.isFinishing());
		AppRunner.controller(main).pause().resume();
		assertNull(shadowOf(AppRunner.app()).peekNextStartedActivity());

		leaveAndComeBack(main);
		AppRunner.follow(PwdSettingActivity.class);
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
