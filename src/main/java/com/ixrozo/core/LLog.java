/*
 * Static logging shortcuts, so callers pass one argument instead of a tag and a message.
 */
package com.ixrozo.core;

import android.util.Log;

/**
 * Logging wrapper over android.util.Log with the fixed tag "wjt".
 */
public class LLog {

	private static final String TAG = "wjt";

	/**
	 * String.valueOf turns a null message into the text "null" before it reaches Log.
	 */
	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
