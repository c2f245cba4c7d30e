package com.quararex.inote.cattag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The notebooks tab: the fixed groups, the notebooks with their note counts, and opening one. */
@RunWith(RobolectricTestRunner.class)
public class NotebooksTabTest {

	@Test
	public void theTabListsTheGroupsAndNotebooksWithTheirCountsAndOpensOnesNotes() {
		TabManagerActivity main = AppRunner.tryOffline();
		Category work = CatTag.notebook("工作", 0, 0);
		CatTag.notebook("团队", 1, 0);
		Note report = CatTag.note("周报", work, "");
		MaiKuStorageV2.updateNoteStar(report, true);
		Category meetings = CatTag.notebook("会议", 0, work.get_ID());
		CatTag.note("例会", meetings, "");
		CatTag.note("季度会", meetings, "");

		CategoryListActivity list = CatTag.notebooksTab(main);
		ExpandableListView notebooks = CatTag.notebookList(list);
		List<String> rows = CatTag.rows(notebooks);
		// the four fixed groups, then the private notebooks (the default one first), a child under
		// its parent, whose count holds the child's notes too, then the shared ones
		assertEquals(Arrays.asList("已加星标 1", "最近查看 0", "未同步 5", "回收站 0", "私人笔记"), rows.subList(0, 5));
		assertEquals(Arrays.asList("默认笔记本 2", "工作 3", "会议 2", "共享笔记", "团队 0"), rows.subList(5, rows.size()));

		CatTag.tap(notebooks, "会议");
		final Activity notes = AppRunner.currentTab(main);
		assertTrue(notes instanceof NoteListActivity);
		assertEquals(meetings.get_ID(), notes.getIntent().getLongExtra("id", 0));
		AppRunner.waitUntil("the notebook's notes", new BooleanSupplier() {
			public boolean getAsBoolean() {
				List<String> texts = AppRunner.texts(notes);
				return texts.contains("例会") && texts.contains("季度会") && !texts.contains("周报");
			}
		});
		assertEquals(meetings.get_ID(), Inote.selectCategoryID);

		// back in the tab, the starred group opens the starred notes
		list.getParent().onBackPressed();
		CatTag.tap(notebooks, "已加星标");
		assertEquals("star", AppRunner.currentTab(main).getIntent().getStringExtra("type"));
	}
}
