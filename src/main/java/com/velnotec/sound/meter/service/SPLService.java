/*
 * Bound service that owns one SPLEngine and passes its readings to registered SPLServiceConsumer
 * objects. prepare builds and configures the engine. addConsumer and removeConsumer keep the
 * engine in step with the consumer list through checkHandlers, and start launches it and
 * broadcasts BROADCAST_ACTION_START. Engine messages land on the internal HandlerWrapper, which
 * copies each one to every consumer's handler. The vibration alarm is just another consumer, and
 * clients reach the service through SPLServiceBinder.getService().
 */
package com.velnotec.sound.meter.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnotec.sound.meter.MainActivity;
import com.velnotec.sound.meter.R;
import com.velnotec.sound.meter.spl.AlarmNotifier;
import com.velnotec.sound.meter.spl.SPLEngine;
import com.velnotec.utils.NotificationIconUtils;

import java.util.ArrayList;

public class SPLService extends Service{
	public static final String BROADCAST_ACTION_START = "com.velnotec.sound.meter.BROADCAST_ACTION_START";
	private static final String BACKGROUND_SERVICE_KEY = "setting_background";
	
	private SPLEngine splEngine;
	private AlarmNotifier alarmNotifier;
	
	
	private SPLServiceBinder binder=new SPLServiceBinder();
	/**
	 * Consumers in registration order; each receives every engine message and each running-state
	 * change.
	 */
	private ArrayList<SPLServiceConsumer> messageHookers=new ArrayList<SPLServiceConsumer>();
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	public SPLEngine getEngine()
	{
		return splEngine;
	}
	public boolean isAlarmEnabled()
	{
		// The alarm counts as enabled exactly while a notifier object exists; disabling drops it.
		return alarmNotifier !=null;
	}
	public double getAlarmLowerBound(){
		// Reports 0 while the alarm is disabled.
		return alarmNotifier==null?0:alarmNotifier.getAlarmLowerBound();
	}
	/**
	 * Enabling again keeps the existing notifier and only updates its bound, and addConsumer will
	 * not register it twice. Disabling when no notifier exists passes null to removeConsumer,
	 * which finds nothing to remove.
	 */
	public void setAlarmEnabled(boolean v,double alarmLowerBound){
		if(v){
			if(alarmNotifier==null){
				alarmNotifier=new AlarmNotifier();
				alarmNotifier.setVibrator((Vibrator)getSystemService(VIBRATOR_SERVICE));
			}
			alarmNotifier.setAlarmLowerBound(alarmLowerBound);
			addConsumer(alarmNotifier);
		}else{
			removeConsumer(alarmNotifier);
			alarmNotifier=null;
		}
	}
	/**
	 * Replaces any previous engine, which is detached and stopped first. The given offset is
	 * added to the engine default of -90, so 5 gives -85.
	 */
	public boolean prepare(int caliberation,int updatingRate,int freq, int channelAF, int encodingAF)
	{
		if(splEngine!=null){
			splEngine.hookDataHandler(null);
			splEngine.stopEngine();
		}
		splEngine=new SPLEngine(internalHandler);
		splEngine.setUpdatingRate(updatingRate);
		splEngine.setCalibValue(splEngine.getCalibValue()+caliberation);
		return splEngine.initRecorder(freq, channelAF, encodingAF);
	}
	public void addConsumer(SPLServiceConsumer consumer) {
		// Registered once, so one removeConsumer always takes it out again.
		if(!messageHookers.contains(consumer))
			messageHookers.add(consumer);
		consumer.setRunning(isRunning());
		checkHandlers();
	}
	public boolean removeConsumer(SPLServiceConsumer consumer){
		boolean result=false;
		if(messageHookers.remove(consumer)){
			consumer.setRunning(false);
			checkHandlers();
			result=true;
		}
		return result;
	}
	private void dispatchRunning(boolean b){
		for(SPLServiceConsumer consumer:messageHookers){
			try{
				consumer.setRunning(b);
			}catch(Throwable e){
				// a failing consumer must not keep the others from being notified
			}
		}
	}
	/**
	 * When the last consumer leaves a running engine, the engine is detached, stopped and given up
	 * to 3 s to end. When consumers exist but the engine is stopped, it is replaced by a fresh
	 * copy, because a Thread cannot be started twice. addConsumer right after prepare takes this
	 * second path, so the prepared engine is swapped for its copy before start.
	 */
	private void checkHandlers(){
		if(splEngine!=null){
			if(splEngine.isRunning() && messageHookers.size()==0){
				splEngine.hookDataHandler(null);
				splEngine.stopEngine();
				try {
					splEngine.join(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else if(!splEngine.isRunning() && messageHookers.size()>0){
				splEngine=splEngine.recreate();
				splEngine.hookDataHandler(internalHandler);
			}else{
				Log.i(SPLService.class.getSimpleName(), "message hookers: "+messageHookers.size());
			}
		}
	}
	public boolean isRunning() {
		return splEngine==null?false:splEngine.isRunning();
	}
	/**
	 * Needs an engine set up by prepare; on an engine that is already running it does nothing.
	 */
	public void start()
	{
		if(!splEngine.isRunning()){
			splEngine.startEngine();
			sendBroadcast(new Intent(BROADCAST_ACTION_START));
			dispatchRunning(true);
		}
	}
	public void stop()
	{
		if(splEngine!=null){
			splEngine.stopEngine();
			try {
				splEngine.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Cleared so isRunning reports false and a later prepare starts from scratch.
			splEngine=null;
		}
		dispatchRunning(false);
		// dispatchRunning and stopSelf run even when no engine existed.
		stopSelf();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground mode is read once at creation; a changed setting takes effect the next time
		// the service is created.
		boolean useBackgroundService=PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(BACKGROUND_SERVICE_KEY, false);
		if(useBackgroundService){
			Notification notification=NotificationIconUtils.getNotification(this, MainActivity.class, R.string.msg_spl_service_running);
			startForeground(1,notification);
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;
	}
	@Override
	public void onDestroy() {
		try{
			stop();
		}finally{
			// The finally block removes the foreground notification even if stop throws.
			stopForeground(true);
		}
		super.onDestroy();
	}
	@SuppressLint("HandlerLeak")
	private class HandlerWrapper extends Handler{
		@Override
		public void handleMessage(final Message msg) {
			for(SPLServiceConsumer consumer:messageHookers){
				try{
					Handler h=consumer.getHandler();
					// Each consumer gets its own fresh message with the same what and obj, handled
					// at once by dispatchMessage rather than queued. A throwing consumer is logged
					// and the rest still run.
					h.dispatchMessage(h.obtainMessage(msg.what, msg.obj));
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	}
	public class SPLServiceBinder extends Binder{
		public SPLService getService()
		{
			return SPLService.this;
		}
	}
	/**
	 * Field initializers run before any method, so this is ready when prepare passes it to the
	 * engine even though it is declared last.
	 */
	private HandlerWrapper internalHandler=new HandlerWrapper();
}
