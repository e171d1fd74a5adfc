/*
 * Starts, binds, stops and checks Android services by class, each call building an explicit Intent
 * from the Context and service class. A service started by startAndBindService keeps running after
 * unbinding until stopped. isRunning compares class names against ActivityManager's list of
 * running services.
 */
package com.velnotec.utils;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class ServiceUtils {
	public static void startService(Context ctx,Class<? extends Service> clz){
		Intent intent=new Intent(ctx, clz);
		ctx.startService(intent);
	}
	public static void bindService(Context ctx,ServiceConnection conn,Class<? extends Service> clz){
		Intent intent=new Intent(ctx, clz);
		// BIND_AUTO_CREATE creates the service if needed; a service that is only bound ends once
		// all bindings are gone.
		ctx.bindService(intent,conn, Context.BIND_AUTO_CREATE);
	}
	public static void startAndBindService(Context ctx,ServiceConnection conn,Class<? extends Service> clz){
		Intent intent=new Intent(ctx, clz);
		ctx.startService(intent);
		ctx.bindService(intent,conn, Context.BIND_AUTO_CREATE);
	}
	public static void stopService(Context ctx,Class<? extends Service> clz){
		Intent intent=new Intent(ctx, clz);
		ctx.stopService(intent);
	}
	public static boolean isRunning(Context context,Class<? extends Service> clz) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < serviceList.size(); i++) {
			String serviceClzName = serviceList.get(i).service.getClassName();
			if (clz.getName().equals(serviceClzName)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
