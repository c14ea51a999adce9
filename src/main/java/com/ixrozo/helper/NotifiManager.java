/*
 * Posts and cancels status-bar notifications that use the app icon. show wraps the intent in an
 * activity PendingIntent keyed by the same id as the notification. It builds the notification with
 * the old constructor below Honeycomb and with Notification.Builder otherwise. It then adds
 * default sound, vibration and lights, a green LED and auto-cancel. Posting again with the same id
 * replaces the earlier notification.
 */
package com.ixrozo.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.ixrozo.R;

/**
 * NewApi lint is suppressed because the Builder path runs only when the runtime SDK check passes.
 */
@SuppressLint("NewApi")
public class NotifiManager {

	public static final int ID_SIGNID = Integer.MAX_VALUE;
	public static final int ID_NOTICE = 12313;
	
	public static void show(Context context,Intent intent,String title,String tickerText,int id){
		// Using id as the request code together with FLAG_UPDATE_CURRENT gives each id its own
		// PendingIntent, and re-showing with the same id updates its extras.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		// Build.VERSION.SDK holds the API level as a string, hence parseInt.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
			notification.setLatestEventInfo(context, title, tickerText, pi);
		}else{
			Resources resources = context.getResources();
			Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.drawable.icon);
			// With a scale of 1.0 the large icon takes exactly the system's large-icon dimensions;
			// createScaledBitmap resizes it without filtering.
			float scale = 1.0f;
			int qHeight = (int) (resources.getDimension(android.R.dimen.notification_large_icon_height) * scale);
			int qWidth = (int) (resources.getDimension(android.R.dimen.notification_large_icon_width) * scale);
			largeIcon = Bitmap.createScaledBitmap(largeIcon, qWidth, qHeight, false);

			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(pi);
			builder.setSmallIcon(R.drawable.icon);
			builder.setLargeIcon(largeIcon);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(title);
			builder.setContentText(tickerText);
			notification = builder.build();
		}
		notification.defaults = Notification.DEFAULT_ALL;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
	
	/**
	 * 取消指定id的通知
	 */
	public static void cancel(Context context,int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only the notification posted under this id.
		manager.cancel(id);
	}
	
	public static void cancelAll(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
