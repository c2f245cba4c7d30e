package com.quararex.inote.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose steps are public, so that tasks nested in static classes and screens can
 * override them alike: doInBackground runs on a worker thread, the others on the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {

	private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			return UserTask.this.doInBackground(params);
		}

		@Override
		protected void onPreExecute() {
			UserTask.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result result) {
			UserTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			UserTask.this.onCancelled();
		}
	};

	public abstract Result doInBackground(Params... params);

	public void onPreExecute() {
	}

	public void onPostExecute(Result result) {
	}

	public void onCancelled() {
	}

	@SafeVarargs
	public final UserTask<Params, Progress, Result> execute(Params... params) {
		task.execute(params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return task.isCancelled();
	}
}
