package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.EmailRegisterActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.cattag.CatTag;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Notes written while trying the app offline go to the account the user then makes. */
@RunWith(RobolectricTestRunner.class)
public class UploadLocalNotesTest {

	@Test
	public void theTrialBannersSignUpTakesTheOfflineNotesToTheAccount() throws Exception {
		AppRunner.network(true, true);
		TabManagerActivity main = AppRunner.tryOffline();
		AppRunner.writtenNote("离线时记的笔记", "买牛奶", "", MaiKuStorageV2.getDefaultCategory().get_ID(), null);

		AppRunner.click(main, R.id.tab_notes);
		AppRunner.click(AppRunner.currentTab(main), R.id.experienceAccountText);
		EmailRegisterActivity register = AppRunner.follow(EmailRegisterActivity.class);
		String email = AppRunner.newName("trial") + "@notes.example";
		Accounts.type(register, R.id.edtEmail, email);
		Accounts.type(register, R.id.edtPWD1, "pw1234");
		Accounts.type(register, R.id.edtPWD2, "pw1234");
		AppRunner.click(register, R.id.btnRegister);
		AppRunner.main();
		AppRunner.idleFor(1000); // the open main screen syncs a second after the login
		AppRunner.runService(MaiKuSyncService.class);

		StubServer.Account account = AppRunner.server().getAccount(email);
		assertEquals(account.id, Inote.getUserID());
		assertNotNull(AppRunner.server().findNote(account, "离线时记的笔记"));
		// the intro's sample notes stay with the offline user
		assertNull(AppRunner.server().findNote(account, "快速了解麦库，高效使用必读"));
		// and the notebook, which moves to the account, counts only the account's note
		CategoryListActivity notebooks = CatTag.notebooksTab(main);
		assertTrue(CatTag.rows(CatTag.notebookList(notebooks)).contains("默认笔记本 1"));
	}
}
