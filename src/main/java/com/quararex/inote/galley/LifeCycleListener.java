/*
 * Callbacks for six Activity lifecycle stages, each given the Activity concerned; callers decide
 * when and in what order they run.
 */
package com.quararex.inote.galley;

import android.app.Activity;

public interface LifeCycleListener {
	public void onActivityCreated(Activity activity);

	public void onActivityDestroyed(Activity activity);

	public void onActivityStarted(Activity activity);

	public void onActivityStopped(Activity activity);

	public void onActivityPaused(Activity activity);

	public void onActivityResumed(Activity activity);
}
