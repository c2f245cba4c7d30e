package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.GestureSettingActivity;
import com.quararex.inote.activity.PwdSettingActivity;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.TabManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The gesture lock: a pattern drawn on the 3x3 pad, set, asked for, changed, removed and swapped. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

	/** Draws across the dots given as digits 1-9 (the top row is 1 2 3) with one finger. */
	private static void draw(GestureSettingActivity screen, String dots) {
		View pad = screen.findViewById(R.id.SpLockPattern);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length(); i++) {
			int dot = dots.charAt(i) - '1';
			float x = pad.getWidth() / 3f * (dot % 3 + 0.5f);
			float y = pad.getHeight() / 3f * (dot / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, x, y, 0));
			if (i == dots.length() - 1) {
				pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static String prompt(GestureSettingActivity screen) {
		return ((TextView) screen.findViewById(R.id.promt_text)).getText().toString();
	}

	/** Draws a new pattern twice, going on with the right-hand button after each. */
	private static void drawTwice(GestureSettingActivity screen, String dots) {
		draw(screen, dots);
		AppRunner.click(screen, R.id.btnSpRight);
		draw(screen, dots);
		AppRunner.click(screen, R.id.btnSpRight);
	}

	@Test
	public void setUseChangeAndRemoveThePattern() {
		TabManagerActivity main = AppRunner.signIn("lock-gesture", "pw1234");
		SettingListActivity settings = SettingsTab.open(main);

		// set it: too short, then a second drawing that differs, then twice the same
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(2);
		GestureSettingActivity set = AppRunner.follow(GestureSettingActivity.class);
		draw(set, "12");
		assertEquals(set.getString(R.string.redraw_again), prompt(set));
		assertFalse(set.findViewById(R.id.btnSpRight).isEnabled());
		draw(set, "1254");
		AppRunner.click(set, R.id.btnSpRight);
		draw(set, "1236");
		assertEquals(set.getString(R.string.redraw_again_diff), prompt(set));
		assertFalse(set.findViewById(R.id.btnSpRight).isEnabled());
		draw(set, "1254");
		AppRunner.click(set, R.id.btnSpRight);
		assertTrue(set.isFinishing());
		assertEquals("pattern_1254", PasswordLockTest.storedLock());

		// asked for when the user comes back from outside the app
		PasswordLockTest.leaveAndComeBack(main);
		PasswordLockTest.leaveAndComeBack(main);
		GestureSettingActivity unlock = AppRunner.follow(GestureSettingActivity.class);
		draw(unlock, "9865");
		assertEquals(unlock.getString(R.string.redraw_again_error), prompt(unlock));
		assertFalse(unlock.isFinishing());
		draw(unlock, "1254");
		assertTrue(unlock.isFinishing());

		// change it: the old pattern first
		SettingsTab.tap(settings, 3, 1);
		GestureSettingActivity change = AppRunner.follow(GestureSettingActivity.class);
		draw(change, "1254");
		drawTwice(change, "7412");
		assertEquals("pattern_7412", PasswordLockTest.storedLock());

		// remove it
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(0);
		GestureSettingActivity remove = AppRunner.follow(GestureSettingActivity.class);
		draw(remove, "1254");
		assertFalse(remove.isFinishing());
		draw(remove, "7412");
		assertTrue(remove.isFinishing());
		assertEquals("", PasswordLockTest.storedLock());
	}

	@Test
	public void switchesBetweenGestureAndPassword() {
		TabManagerActivity main = AppRunner.signIn("lock-switch", "pw1234");
		SettingListActivity settings = SettingsTab.open(main);
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(2);
		drawTwice(AppRunner.follow(GestureSettingActivity.class), "3578");

		// to the password: the pattern is asked for, then a password is set
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(1);
		draw(AppRunner.follow(GestureSettingActivity.class), "3578");
		PwdSettingActivity password = AppRunner.follow(PwdSettingActivity.class);
		assertEquals(0, password.getIntent().getIntExtra("operate_type", -1));
		PasswordLockTest.type(password, "2468");
		PasswordLockTest.type(password, "2468");
		assertEquals("2468", PasswordLockTest.storedLock());
		assertEquals(settings.getString(R.string.change_local_password_label),
				((TextView) SettingsTab.row(settings, 3, 1).findViewById(R.id.text)).getText().toString());

		// and back to a pattern: the password is asked for, then a pattern is drawn twice
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(2);
		PasswordLockTest.type(AppRunner.follow(PwdSettingActivity.class), "2468");
		drawTwice(AppRunner.follow(GestureSettingActivity.class), "1598");
		assertEquals("pattern_1598", PasswordLockTest.storedLock());
	}
}
