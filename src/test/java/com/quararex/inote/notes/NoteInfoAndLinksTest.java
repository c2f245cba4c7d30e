/*
 * Opens a stored note in the viewer and checks two things reached from it: the rows of the info
 * screen, and where each kind of link in the note's page leads. The open helper stores the note's
 * source and tags before opening it. It then waits until the page holds an anchor, so the link
 * checks run on a loaded page. Each link address is passed to the page's WebViewClient, and the
 * next started intent is read back to see where it leads.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.view.NoteInfoActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.widgets.MkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The note info screen, and the links inside a note. */
@RunWith(RobolectricTestRunner.class)
public class NoteInfoAndLinksTest {

	private static NoteViewActivity open(String title, String content, String source, String tags) {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note note = Notes.note(title, content, null);
		note.setSourceUrl(source);
		note.setTags(tags);
		// Source and tags are set after the note is created, so the note is written again before
		// it is opened.
		MaiKuStorageV2.updateNote(note);
		NoteViewActivity viewer = Notes.open(list, title);
		// Waits until the page holds a closing anchor tag; both notes opened here contain one
		// link.
		Notes.shows(Notes.page(viewer), "</a>");
		return viewer;
	}

	@Test
	public void theInfoScreenShowsTheNotesDetails() {
		NoteViewActivity viewer = open("trip", "<p>pack <a href='http://maps.example/x'>maps</a></p>",
				"http://blog.example/trip", "summer,camping");
		AppRunner.click(viewer, R.id.note_info_btn);
		NoteInfoActivity info = AppRunner.follow(NoteInfoActivity.class);
		ListView rows = (ListView) info.findViewById(R.id.info_list);
		// Row 0 is polled until it holds the title, so the fixed rows below are read only once the
		// list is filled.
		AppRunner.waitUntil("the details", () -> AppRunner.texts(rows.getAdapter().getView(0, null, rows)).contains("trip"));
		assertEquals("[笔记本, 默认笔记本]", AppRunner.texts(rows.getAdapter().getView(1, null, rows)).toString());
		assertEquals("[来源, http://blog.example/trip]", AppRunner.texts(rows.getAdapter().getView(4, null, rows)).toString());
		// Two tags, from the comma-separated "summer,camping".
		assertEquals("[标签, 2]", AppRunner.texts(rows.getAdapter().getView(5, null, rows)).toString());
		// The count is taken from the text without tags: "pack maps" is 4 + 1 + 4 = 9 characters,
		// with the space counted.
		assertEquals("[字数, 9]", AppRunner.texts(rows.getAdapter().getView(7, null, rows)).toString());

		// Tapping the source row opens its address for viewing.
		rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
		Intent browse = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://blog.example/trip", browse.getDataString());
	}

	@Test
	public void linksInANoteOpenWhatTheyName() throws Exception {
		NoteViewActivity viewer = open("contacts", "<p><a href='tel:12345'>call</a></p>", "", "");
		MkWebView page = Notes.page(viewer);
		WebViewClient links = shadowOf(page).getWebViewClient();

		// True means the page does not load the address itself; each link starts an intent
		// instead: dial for tel, one carrying the address for mailto, and view for http.
		assertTrue(links.shouldOverrideUrlLoading(page, "tel:12345"));
		Intent dial = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());
		assertTrue(links.shouldOverrideUrlLoading(page, "mailto:ann@mail.example"));
		assertEquals(Uri.parse("mailto:ann@mail.example"), AppRunner.nextStarted().getData());
		assertTrue(links.shouldOverrideUrlLoading(page, "http://maps.example/x"));
		Intent web = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://maps.example/x", web.getDataString());

		// an attachment's link opens the file in the app that shows its kind
		Note note = MaiKuStorageV2.getNoteBy_ID(page.getmNote_ID());
		// A text file is written and attached to the note; its link is "attach:" followed by the
		// attachment's id.
		File text = IOUtil.getExternalFile("maiku/temp/list.txt");
		text.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(text);
		out.write("tent".getBytes("UTF-8"));
		out.close();
		IOUtil.addFileToAttachFileList(note, text, 0);
		List<AttachFile> attachments = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		assertTrue(links.shouldOverrideUrlLoading(page, "attach:" + attachments.get(0).getId()));
		Intent file = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, file.getAction());
		// The attachment is opened for viewing with type text/plain and an address ending in .txt.
		assertEquals("text/plain", file.getType());
		assertTrue(file.getDataString().endsWith(".txt"));
	}
}
