package com.quararex.inote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.TabManagerActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab as a user works it: its rows by section and row, and the dialogs they open. */
public final class SettingsTab {
	private SettingsTab() {
	}

	/** Taps the settings tab of the main screen and gives the screen it shows. */
	public static SettingListActivity open(TabManagerActivity main) {
		AppRunner.click(main, R.id.tab_setting);
		return (SettingListActivity) AppRunner.currentTab(main);
	}

	private static int position(SettingListActivity settings, int section, int row) {
		int position = 0;
		for (int i = 0; i < section; i++) {
			position += 1 + settings.rowsInSection(i);
		}
		return position + 1 + row;
	}

	/** The row as the list draws it. */
	public static View row(SettingListActivity settings, int section, int row) {
		ListView list = settings.getListView();
		return list.getAdapter().getView(position(settings, section, row), null, list);
	}

	/** The row's detail text (the value on its right). */
	public static String detail(SettingListActivity settings, int section, int row) {
		return ((TextView) row(settings, section, row).findViewById(R.id.detailtext)).getText().toString();
	}

	public static void tap(SettingListActivity settings, int section, int row) {
		ListView list = settings.getListView();
		int position = position(settings, section, row);
		list.performItemClick(row(settings, section, row), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the list dialog that a row opened. */
	public static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the positive button of the app's own alert dialog (MKAlertDialogBuilder). */
	public static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppRunner.click(dialog.findViewById(R.id.positive_button));
	}
}
