/*
 * Builds an ongoing notification that reopens a given activity, and clears the app's notifications
 * again. getNotification only returns the Notification, so the caller must post it through
 * NotificationManager itself.
 */
package com.velnotec.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationIconUtils {
	public static Notification getNotification(Context activity,Class<?> targetActivity,int message){
		Intent notifyIntent=new Intent(activity, targetActivity);
		// Reuses an existing instance at the top of the task, drops activities above it, and lets
		// a non-activity Context launch it.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent=PendingIntent.getActivity(activity, 0, notifyIntent, 0);
		Notification notification=new Notification(R.drawable.ic_launcher,activity.getString(message),System.currentTimeMillis());
		notification.setLatestEventInfo(activity, activity.getString(R.string.app_name), activity.getString(message), pIntent);
		// Plain assignment replaces any default flags; this pair stops the user from clearing the
		// notification.
		notification.flags=Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
	public static void hideNotificationIcon(Context activity){
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
