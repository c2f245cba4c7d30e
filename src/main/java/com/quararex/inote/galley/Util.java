package com.quararex.inote.galley;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

/**
 * Runs a job on its own thread behind a progress dialog that cannot be cancelled.
 */
public class Util {

	/**
	 * The dialog closes through handler once the job has ended.
	 */
	public static void startBackgroundJob(final Activity activity, String title, String message, final Runnable job,
			final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!activity.isFinishing() && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}
}
