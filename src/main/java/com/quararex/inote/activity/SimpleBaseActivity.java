/*
 * Base activity that asks for a password or gesture unlock when it resumes, unless the app is only
 * moving between its own screens. Each in-app navigation (starting an activity, back, a returned
 * result, finish) clears the shared static AutoSyncService.needLock before passing the call on.
 * onResume then checks the flag and sets it back to true.
 */
package com.quararex.inote.activity;

import android.content.Intent;

import com.quararex.inote.service.AutoSyncService;

public class SimpleBaseActivity extends BaseActivity {
	protected void onResume() {
		super.onResume();

		// 0: no lock, 1: password lock, 2: gesture lock
		int showLockActivityStyle = TabManagerActivity.checkNeedShowLockActivity();

		if (showLockActivityStyle != 0 && AutoSyncService.needLock) {
			if (showLockActivityStyle == 1) {
				PwdSettingActivity.showForDecrypt(getBaseContext());
			} else if (showLockActivityStyle == 2) {
				GestureSettingActivity.showForDecrypt(getBaseContext());
			}
		}
		// Re-armed after the check, so the next resume asks for unlock unless a navigation call
		// clears the flag first.
		AutoSyncService.needLock = true;
	}

	@Override
	public void startActivity(Intent intent) {
		AutoSyncService.needLock = false;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		AutoSyncService.needLock = false;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		AutoSyncService.needLock = false;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AutoSyncService.needLock = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		AutoSyncService.needLock = false;
		super.finish();
	}

}
