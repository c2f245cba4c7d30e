/*
 * Creates a recording note from the new-note menu and checks that the recorder's output becomes
 * the saved note's only attachment, an .amr file. The shadow recorder writes nothing, so the test
 * writes 4000 bytes to the output path it was given. It later compares the attachment's length
 * with that count. The saved note is found by the app's title string for recorded notes.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.ViewGroup;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * A recording note from the "+" menu: the editor records at once and the sound ends as the note's
 * attachment. (Handwriting, drawing and photo notes: the media area's tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class RecordNoteTest {

	@Test
	public void aRecordingNote() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_record_note);
		// The editor's private recorder field is read by reflection. Its audio source is already
		// set to the microphone as soon as the editor opens.
		MediaRecorder recorder = ReflectionHelpers.getField(editor, "mRecorder");
		assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
		// the microphone fills the file while the recorder runs
		File sound = new File(shadowOf(recorder).getOutputPath());
		FileOutputStream out = new FileOutputStream(sound);
		out.write(new byte[4000]);
		out.close();
		// Advances a second of main-looper time before the stop button is pressed.
		AppRunner.idleFor(1000);

		AppRunner.click(editor, R.id.startButton);
		// Stopping the recording leaves exactly one entry in the editor's attachment bar.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.editBarLayout)).getChildCount());
		// The body is saved empty, so the note below can only be found by its title.
		Notes.save(editor, "");
		assertTrue(editor.isFinishing());
		Note note = null;
		// Scans every stored note and keeps the last one with a matching title. If none matches,
		// note stays null and the next line throws.
		for (Note each : MaiKuStorageV2.getAllNotesList()) {
			if (editor.getString(R.string.audio_record_attach_note_name).equals(each.getTitle())) {
				note = each;
			}
		}
		List<AttachFile> attachments = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		assertEquals(1, attachments.size());
		assertTrue(attachments.get(0).getFileName().endsWith(".amr"));
		assertEquals(4000, attachments.get(0).getFile().length());
	}
}
