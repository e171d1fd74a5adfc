/*
 * Turns widget broadcasts into numbered requests for WidgetService. A periodic update becomes
 * REQUEST_UPDATE, and a widget tap, sent as the "command" action, becomes REQUEST_ACTION to toggle
 * measuring. SPLService's start broadcast becomes REQUEST_HOOK_BACK only while at least one widget
 * instance exists. Every other broadcast goes to the base class, which dispatches onUpdate.
 */
package com.velnotec.sound.meter.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnotec.sound.meter.service.SPLService;

public class SPLWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "SPLWidgetProvider";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Intent i = new Intent(context, WidgetService.class);
		i.putExtra("request",WidgetService.REQUEST_UPDATE);
        context.startService(i);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// This action comes from the PendingIntent that WidgetService.syncAllWidgetUI attaches to
		// the widget views.
		if (WidgetService.COMMAND_ACTION.equals(intent.getAction())) {
			Log.i(TAG, "start/stop service");
			
			Intent i = new Intent(context, WidgetService.class);
			i.putExtra("request", WidgetService.REQUEST_ACTION);
	        context.startService(i); 
		} else if (SPLService.BROADCAST_ACTION_START.equals(intent.getAction())
				&& AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SPLWidgetProvider.class)).length > 0) {
			// Only a widget on the home screen attaches; otherwise its service would keep the engine running.
			Log.i(TAG, "hook service");
			Intent i = new Intent(context, WidgetService.class);
			i.putExtra("request", WidgetService.REQUEST_HOOK_BACK);
	        context.startService(i);
		}else {
			super.onReceive(context, intent);
		}
	}
}
