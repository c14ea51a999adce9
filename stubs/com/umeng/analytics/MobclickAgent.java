// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): nothing is sent anywhere;
// calls are logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEventDuration(Context context, String eventId, Map<String, String> map, long ms) {
		Log.d(TAG, "onEventDuration " + eventId + " " + map + " " + ms + "ms");
	}
}
