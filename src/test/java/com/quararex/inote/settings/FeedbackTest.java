/*
 * Checks the feedback screen reached from row 0 of section 0 in the settings tab. fill() sets the
 * text and contact fields, and the send button then either shows a toast for a blank field, sends
 * the feedback to the stub server, or, for one set text, opens the HiddenActvity screen instead.
 */
package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.FeedbackActivity;
import com.quararex.inote.activity.HiddenActvity;
import com.quararex.inote.activity.SettingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The feedback screen, opened from the first row of the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private static FeedbackActivity openFeedback() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());
		SettingsTab.tap(settings, 0, 0);
		return AppRunner.follow(FeedbackActivity.class);
	}

	private static void fill(FeedbackActivity screen, String text, String contact) {
		((EditText) screen.findViewById(R.id.editText1)).setText(text);
		((EditText) screen.findViewById(R.id.editText2)).setText(contact);
	}

	@Test
	public void bothFieldsAreNeededAndTheTextReachesTheServer() {
		FeedbackActivity feedback = openFeedback();
		// Counts the feedbacks already on the server, so the checks hold whatever earlier sends
		// left there.
		int sent = AppRunner.server().getFeedbacks().size();

		// Text made only of spaces counts as blank, and its message comes before any check of the
		// contact.
		fill(feedback, "  ", "ann@mail.example");
		AppRunner.click(feedback, R.id.action_left_btn2);
		assertEquals("意见反馈内容不能为空。", ShadowToast.getTextOfLatestToast());
		// With text present, a blank contact gets its own, different message.
		fill(feedback, "sync is slow", " ");
		AppRunner.click(feedback, R.id.action_left_btn2);
		assertEquals("留下你的联系方式吧，方便我们进行回访。", ShadowToast.getTextOfLatestToast());
		// Neither refused send reaches the server.
		assertEquals(sent, AppRunner.server().getFeedbacks().size());

		fill(feedback, "sync is slow", "ann@mail.example");
		AppRunner.click(feedback, R.id.action_left_btn2);

		// The send ends with the screen finishing, then the thanks toast.
		AppRunner.waitUntil("the thanks", feedback::isFinishing);
		assertEquals(feedback.getString(R.string.thank_for_feedback), ShadowToast.getTextOfLatestToast());
		List<String> feedbacks = AppRunner.server().getFeedbacks();
		assertEquals(sent + 1, feedbacks.size());
		// The new entry sits at the index of the old count; in it the text is followed by an
		// opening parenthesis, and the contact appears as well.
		String data = feedbacks.get(sent);
		assertTrue(data, data.contains("sync is slow("));
		assertTrue(data, data.contains("ann@mail.example"));
	}

	@Test
	public void theHiddenCodeOpensTheDiagnostics() {
		FeedbackActivity feedback = openFeedback();
		int sent = AppRunner.server().getFeedbacks().size();

		// This exact text, with an empty contact, gets past the blank-field checks and opens the
		// diagnostics screen instead of sending.
		fill(feedback, "#zxcvbnm#", "");
		AppRunner.click(feedback, R.id.action_left_btn2);

		HiddenActvity hidden = AppRunner.follow(HiddenActvity.class);
		String shown = String.join("\n", AppRunner.texts(hidden));
		assertTrue(shown, shown.contains("Version Name: "));
		assertTrue(shown, shown.contains("Channel: "));
		// The feedback screen stays open under the diagnostics, and nothing is sent.
		assertFalse(feedback.isFinishing());
		assertEquals(sent, AppRunner.server().getFeedbacks().size());
	}
}
