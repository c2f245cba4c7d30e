package com.quararex.inote.sync;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuSyncService;

import stubserver.StubServer;

/** What the sync tests share: a signed-in user and a sync by hand. */
final class Sync {
	private static int count;

	private Sync() {
	}

	/** A name no other test of this JVM uses (the stub server lives as long as the JVM). */
	static String newName() {
		return "sync" + (++count) + "x" + (System.nanoTime() % 100000);
	}

	/** Signs in a new user on Wi-Fi and runs the sync that the login starts. */
	static TabManagerActivity signIn(String name) {
		AppRunner.network(true, true);
		TabManagerActivity main = AppRunner.signIn(name, "pw1234");
		AppRunner.runService(MaiKuSyncService.class);
		return main;
	}

	static StubServer.Account account(String name) {
		return AppRunner.server().getAccount(name);
	}

	/** The main screen's menu: refresh (sync by hand), then the sync it starts runs. */
	static void syncByHand(TabManagerActivity main) {
		AppRunner.chooseMenuItem(main, R.id.menu_refresh);
		AppRunner.runService(MaiKuSyncService.class);
	}
}
