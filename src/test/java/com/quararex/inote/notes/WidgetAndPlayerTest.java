/*
 * Covers two entry points outside the main lists. The first test broadcasts the widget's edit
 * action to WidgetEditComponent, types in the quick editor it starts, and checks that exactly one
 * note is saved, with a title cut from the body. The second attaches two sound files to a note and
 * opens it in the editor. It then steps through the recordings in the player, where previous and
 * next are disabled at each end.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.PlayRecordingActivity;
import com.quararex.inote.activity.QuickNoteEditActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;
import com.quararex.inote.provider.WidgetEditComponent;
import com.quararex.inote.util.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Quick edit from the widget, and playing recordings one after another. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndPlayerTest {

	@Test
	public void quickEditFromTheWidget() {
		AppRunner.tryOffline();
		// Counts notes including deleted ones, so the later check catches any extra row, not only
		// the visible notes.
		int notes = MaiKuStorageV2.getNoteTotalCountWithDelete(com.quararex.inote.Inote.getUserID());
		AppRunner.app().sendBroadcast(new Intent("com.sdo.note.edit_wiget_begin")
				.setClass(AppRunner.app(), WidgetEditComponent.class));
		QuickNoteEditActivity quick = AppRunner.follow(QuickNoteEditActivity.class);
		((EditText) quick.findViewById(R.id.noteBody)).setText("buy bread and milk for the trip\nand eggs");
		// Here the title is the body's first 20 characters, all before the newline: "buy bread and
		// milk f".
		assertEquals("buy bread and milk f", ((TextView) quick.findViewById(R.id.quick_edit_note_title)).getText().toString());
		AppRunner.click(quick, R.id.quick_note_save_btn);
		// Pauses the editor as leaving it would, so any work done on pause has run before the
		// notes are counted.
		AppRunner.controller(quick).pause();

		// the widget's one note holds the text; no second note was made
		assertEquals(notes + 1, MaiKuStorageV2.getNoteTotalCountWithDelete(com.quararex.inote.Inote.getUserID()));
		Note saved = null;
		// Keeps the last stored note whose content equals the typed text exactly, newline
		// included.
		for (Note note : MaiKuStorageV2.getAllNotesList()) {
			if ("buy bread and milk for the trip\nand eggs".equals(note.getContent())) {
				saved = note;
			}
		}
		assertEquals("buy bread and milk f", saved.getTitle());
		assertEquals(1, saved.getUpdate());
	}

	@Test
	public void playTheRecordingsOfANoteOneAfterAnother() throws Exception {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note note = Notes.note("meeting", "<p>minutes</p>", null);
		// Both files sit in one folder, so creating the first file's parent folder is enough for
		// both.
		File[] sounds = { IOUtil.getExternalFile("maiku/temp/first.amr"), IOUtil.getExternalFile("maiku/temp/second.amr") };
		sounds[0].getParentFile().mkdirs();
		for (File sound : sounds) {
			FileOutputStream out = new FileOutputStream(sound);
			out.write(new byte[2000]);
			out.close();
			// Each file is attached with 0 as the last argument. updateAttachForEdit runs once for
			// the note after both are added.
			IOUtil.addFileToAttachFileList(note, sound, 0);
		}
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);

		Notes.longPress(list, "meeting", list.getString(R.string.edit_note));
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		ViewGroup strip = (ViewGroup) editor.findViewById(R.id.editBarLayout);
		// The editor's bar holds one entry per attachment.
		assertEquals(2, strip.getChildCount());
		for (int i = 0; i < 2; i++) {
			String path = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(i).getFile().getPath();
			// The shadow player must be given media info for a data source path before it can
			// prepare it. Here each file gets a 3000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		// Tapping the first entry opens the player on the first recording, so previous starts
		// disabled.
		AppRunner.click(strip.getChildAt(0).findViewById(R.id.barMusicLayout));
		PlayRecordingActivity player = AppRunner.follow(PlayRecordingActivity.class);
		TextView name = (TextView) player.findViewById(R.id.nameText);
		String first = name.getText().toString();
		assertTrue(first.endsWith("first.amr"));
		assertFalse(player.findViewById(R.id.preButton).isEnabled());
		AppRunner.click(player, R.id.nextButton);
		assertTrue(name.getText().toString().endsWith("second.amr"));
		// At the second of two recordings next is disabled, and previous then returns to the exact
		// name shown first.
		assertFalse(player.findViewById(R.id.nextButton).isEnabled());
		AppRunner.click(player, R.id.preButton);
		assertEquals(first, name.getText().toString());
	}
}
