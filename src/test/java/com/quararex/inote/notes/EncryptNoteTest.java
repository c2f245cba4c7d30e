/*
 * Takes a note through its password steps and checks storage after each one. Encrypting from the
 * list's long-press menu stores a cipher that NoteCrypt.decrypt turns back into the original HTML.
 * The viewer opens only with the right password, an edit made through the viewer is stored
 * encrypted again, and removing the password restores the plain content and summary. The password
 * helper fills whichever dialog came up last, so each call must follow the action that opens a
 * password dialog. Two more tests cover the offline account, which is refused, and a second note
 * opened while an unlocked one is on top.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.NoteCrypt;
import com.quararex.inote.widgets.MkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A note under a password: encrypt it, read it only with the password, edit it, decrypt it. */
@RunWith(RobolectricTestRunner.class)
public class EncryptNoteTest {
	/** Types the password in the dialog shown last and presses its button. */
	private static void password(String password) {
		// Takes the dialog shown last, so this must run right after the step that opens a password
		// dialog; the same field and button are used to encrypt, to read and to decrypt.
		Dialog dialog = AppRunner.latestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(password);
		AppRunner.click(dialog.findViewById(R.id.encrypt_button));
	}

	@Test
	public void encryptReadEditAndDecryptANote() throws Exception {
		NoteListActivity list = Notes.notesTab(AppRunner.signInAndSync(AppRunner.newName("crypt")));
		Note note = Notes.note("diary", "<p>dear diary</p>", null);

		Notes.longPress(list, "diary", list.getString(R.string.encrypt));
		password("ab12");
		// The stored flag is polled until it reads 1, so the check does not depend on when the
		// save happens.
		AppRunner.waitUntil("the note encrypted", () -> Notes.stored(note).getEncrypted() == 1);
		String cipher = Notes.stored(note).getContent();
		assertFalse(cipher.contains("dear diary"));
		// The stored content must both hide the plain text and decrypt, with the same password, to
		// exactly the HTML it started as.
		assertEquals("<p>dear diary</p>", NoteCrypt.decrypt(cipher, "ab12"));

		// a wrong password is refused and the note stays shut
		NoteViewActivity viewer = Notes.open(list, "diary");
		password("zz99");
		// A wrong password closes the viewer instead of showing the note.
		AppRunner.waitUntil("the viewer closed", () -> viewer.isFinishing());
		assertEquals("解密失败，请稍后再试", ShadowToast.getTextOfLatestToast());

		NoteViewActivity reader = Notes.open(list, "diary");
		password("ab12");
		Notes.shows(Notes.page(reader), "dear diary");

		// edited with the password, it is saved encrypted again
		AppRunner.click(reader, R.id.note_edit_btn);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		Notes.shows((MkWebView) editor.findViewById(R.id.editWebview), "dear diary");
		Notes.save(editor, "<p>dear diary, again</p>");
		// The editor's result is handed to the viewer by hand, as the answer to a request naming
		// the edit screen.
		AppRunner.returnResult(reader, new Intent(reader, NoteEditActivity.class), editor);
		Notes.shows(Notes.page(reader), "dear diary, again");
		String again = Notes.stored(note).getContent();
		// The saved edit is not stored as plain text but still decrypts with the old password, so
		// the password carries over through editing.
		assertNotEquals("<p>dear diary, again</p>", again);
		assertEquals("<p>dear diary, again</p>", NoteCrypt.decrypt(again, "ab12"));

		Notes.longPress(list, "diary", list.getString(R.string.cancel_encrypt));
		password("ab12");
		AppRunner.waitUntil("the note decrypted", () -> Notes.stored(note).getEncrypted() == 0);
		assertEquals("<p>dear diary, again</p>", Notes.stored(note).getContent());
		// After decryption the summary is the content's text without its HTML tags.
		assertEquals("dear diary, again", Notes.stored(note).getSummary());
	}

	@Test
	public void theOfflineUserCannotEncrypt() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Notes.note("diary", "<p>dear diary</p>", null);
		Notes.longPress(list, "diary", list.getString(R.string.encrypt));
		// Offline, the encrypt item only shows the account-limit toast, and the note stays in the
		// list.
		assertEquals(list.getString(R.string.pwd_setting_acount_limit_label), ShadowToast.getTextOfLatestToast());
		assertTrue(Notes.titles(list).contains("diary"));
	}

	@Test
	public void aNoteOpenedOverAnUnlockedNoteShowsItsOwnText() throws Exception {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note diary = Notes.note("diary", "", null);
		diary.setEncrypted(1);
		diary.setContent(NoteCrypt.encrypt("<p>dear diary</p>", "ab12"));
		MaiKuStorageV2.updateNote(diary);
		Note trip = Notes.note("trip", "<p>pack the tent</p>", null);
		// read on a phone with no network: the note opens with its password alone
		AppRunner.network(false, false);
		NoteViewActivity reader = Notes.open(list, "diary");
		password("ab12");
		Notes.shows(Notes.page(reader), "dear diary");

		// the desktop shortcut of another note, while the unlocked one is on top
		AppRunner.open(new Intent(AppRunner.app(), NoteViewActivity.class).putExtra("id", trip.get_ID()));
		// The viewer already on top must now show the second note's text, with nothing of the
		// unlocked note left in its page.
		assertFalse(Notes.shows(Notes.page(reader), "pack the tent").contains("dear diary"));
	}
}
