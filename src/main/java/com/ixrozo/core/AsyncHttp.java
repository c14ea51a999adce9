/*
 * Bridges a callback object to AsyncTask. The handler's background method runs off the UI thread,
 * and its return value is passed unchanged to its post-execute method.
 */
package com.ixrozo.core;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs handler.doInBackground on a pool thread and hands its result to handler.onPostExecute on
 * the UI thread.
 */
public class AsyncHttp {

	public interface Handler {
		public Object doInBackground();

		public void onPostExecute(Object result);
	}

	private Handler handler;

	/** The callers pass a context; it is not used. */
	public AsyncHttp(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Each call builds a new AsyncTask, so execute may be called again. The pool executor lets
	 * several requests run at once instead of queuing.
	 */
	public void execute() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return handler.doInBackground();
			}

			@Override
			protected void onPostExecute(Object result) {
				handler.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
