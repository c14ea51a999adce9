// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): nothing is sent anywhere;
// calls are logged and the timed events kept in memory.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	/** Recorded onEventDuration calls: { eventId, map, ms }. */
	public static final List<Object[]> events = new ArrayList<Object[]>();

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEventDuration(Context context, String eventId, Map<String, String> map, long ms) {
		Log.d(TAG, "onEventDuration " + eventId + " " + map + " " + ms + "ms");
		synchronized (events) {
			events.add(new Object[] { eventId, map, ms });
		}
	}
}
