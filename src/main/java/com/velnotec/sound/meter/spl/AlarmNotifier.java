/*
 * Service consumer that vibrates when a reading rises above its lower bound. It ignores messages
 * while not running and vibrates at most once per NOTIFYING_TIME_SPAN.
 */
package com.velnotec.sound.meter.spl;

import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.velnotec.sound.meter.service.SPLServiceConsumer;
import com.velnotec.sound.meter.shared.Constants;

public class AlarmNotifier extends Handler implements SPLServiceConsumer{
	private Vibrator vibrator;
	/**
	 * Double.MAX_VALUE keeps the alarm silent until a bound is set.
	 */
	private double alarmLowerBound=Double.MAX_VALUE;
	private boolean running;

	private long lastNotifyingTime;
	public Vibrator getVibrator() {
		return vibrator;
	}
	public void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}
	public double getAlarmLowerBound() {
		return alarmLowerBound;
	}
	public void setAlarmLowerBound(double alarmLowerBound) {
		this.alarmLowerBound = alarmLowerBound;
	}
	@Override
	public void handleMessage(Message msg) {
		if(!running)return;
		// Zero means it has never vibrated. After a vibration at time t, every message until
		// t+3000 ms is skipped, however loud.
		if( lastNotifyingTime>0 && (System.currentTimeMillis()-lastNotifyingTime)<Constants.NOTIFYING_TIME_SPAN){
			Log.d("AAA", "prevent vibrate...");
			return;
		}
		switch(msg.what){
		case SPLEngine.DATA_MSG:
			double dValue=(Double)msg.obj;
			Log.d("AAA", "value: "+dValue+", "+alarmLowerBound);
			if(dValue>alarmLowerBound){
				// Pattern: 10 ms wait, then 200 ms on, three times over; -1 means no repeat.
				vibrator.vibrate(new long[]{10,200,10,200,10,200}, -1);
				lastNotifyingTime=System.currentTimeMillis();
			}
			break;
		case SPLEngine.ERROR_MSG:
			break;
		default:
			super.handleMessage(msg);
		}
	}
	@Override
	public Handler getHandler() {
		return this;
	}
	@Override
	public void setRunning(boolean b) {
		running=b;
	}
}
