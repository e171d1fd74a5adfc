/*
 * Runs the home-screen sound level widget. Requests from onStartCommand either toggle measuring,
 * which starts and binds SPLService and prepares it for 44100 Hz mono 16-bit input, or attach to
 * an SPLService that is already running as a consumer. Binding completes later, so work that needs
 * splService waits in serviceCallback until onServiceConnected runs it. Readings arrive as
 * messages on UIMessageHandler, which stores them and rebuilds every widget's RemoteViews.
 * setRunning(false) redraws the widgets and unbinds once SPLService stops.
 */
package com.velnotec.sound.meter.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velnotec.sound.meter.R;
import com.velnotec.sound.meter.service.SPLService;
import com.velnotec.sound.meter.service.SPLServiceConsumer;
import com.velnotec.sound.meter.shared.Constants;
import com.velnotec.sound.meter.spl.SPLEngine;
import com.velnotec.utils.ServiceUtils;

public class WidgetService extends Service implements Constants, SPLServiceConsumer{
	public static final String COMMAND_ACTION = "command";
	
	public static final int REQUEST_ACTION = 0;
	public static final int REQUEST_UPDATE = 1;
	public static final int REQUEST_HOOK_BACK = 2;
	
	// update appwidget
	private AppWidgetManager appWidgetManager;
	
	// manage service life-cycle
	private WidgetServiceBinder binder = new WidgetServiceBinder();
	/**
	 * Work to run once when the connection arrives, cleared afterwards; a newer request replaces
	 * work still waiting.
	 */
	private Runnable serviceCallback = null;
	/**
	 * Set when the bind is requested, before the connection exists, so splService can still be
	 * null while this is true.
	 */
	private boolean serviceBound = false;
	private SPLService splService = null;
	
	private UIMessageHandler handler = new UIMessageHandler();
	private double maxValue = 0;
	private double currentValue = 0;
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service reference 
			splService = ((SPLService.SPLServiceBinder)service).getService();
			if (serviceCallback != null) {
				serviceCallback.run();
				serviceCallback = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing both lets the next start or hook bind again.
			serviceBound = false;
			splService = null;
		}
	};
	
	private void startSPLMeter() {
		// get calibration level
		final int nCali = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(CALIBRATION_KEY, 0);
		
		// get update rate
		final String strUpdateRate = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(UPDATE_FREQ_KEY, "4");
		
		// Falls back to 4 when the stored rate does not parse, e.g. "abc".
		int nUpdateRate = 4;
		try {
			nUpdateRate = Integer.parseInt(strUpdateRate);
		} catch (Throwable e) {
		}
		final int nFinalRate = nUpdateRate;
		
		serviceCallback = new Runnable() {
			
			@Override
			public void run() {
				// add consumer
				splService.addConsumer(WidgetService.this);
					
				// start measure
				boolean result = splService.prepare(nCali, nFinalRate, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// When prepare fails the user sees a toast and the service is stopped again.
				if (result) {
					splService.start();
				}
				else {
					Toast.makeText(WidgetService.this, R.string.warning_device_error, Toast.LENGTH_LONG).show();
					stopSPLMeter();
				}
			}
		};

		// start service; binding a connection that is already connected calls no
		// onServiceConnected, so then the work runs at once
		if (serviceBound && splService != null) {
			serviceCallback.run();
			serviceCallback = null;
		} else {
			serviceBound = true;
			ServiceUtils.startAndBindService(this, mConnection, SPLService.class);
		}
	}
	
	private void stopSPLMeter() {
		// stop service
		if (serviceBound) {
			splService.stop();
		}
		// The stop request is sent whether or not this service is bound.
		ServiceUtils.stopService(this, SPLService.class);
	}
	
	/**
	 * check if spl service is running
	 */
	private boolean isSPLServiceRunning() {
		// Checked in this order so it returns false while a bind is still connecting.
		return splService != null &&
				splService.getEngine() != null &&
				splService.getEngine().isRunning();
	}
	
	/**
	 * whether display the alarm icon on widget
	 */
	private boolean showAlarmIcon(){
		return isSPLServiceRunning() && splService.isAlarmEnabled();
	}
	
	/**
	 * get the text showed on widget which reflects the estimated spl.
	 * @return the updated spl text
	 */
	@SuppressLint("DefaultLocale")
	private String getSPLText(){
		// Zero-padded to three digits and truncated, e.g. 72.9 shows as "072 dB".
		return isSPLServiceRunning() ? String.format("%1$03d dB", (int)currentValue) : "000 dB";
	}
	
	/**
	 * reset the display mark of db to solid, which means all the db marks are visible.
	 */
	private void resetDbMarks(RemoteViews rv){
		rv.setViewVisibility(R.id.dbMark0, View.VISIBLE);
		rv.setViewVisibility(R.id.dbMark1, View.VISIBLE);
		rv.setViewVisibility(R.id.dbMark2, View.VISIBLE);
		rv.setViewVisibility(R.id.dbMark3, View.VISIBLE);
		rv.setViewVisibility(R.id.dbMark4, View.VISIBLE);
	}
	
	/**
	 * show or hide the marks of db on widget to indicate the estimated spl. 
	 */
	private void updateDbMarks(RemoteViews rv){
		// Marks vanish cumulatively from the top: 45 dB hides dbMark3 and dbMark4, and below 20
		// all five are hidden.
		if (currentValue < 80) {
			rv.setViewVisibility(R.id.dbMark4, View.INVISIBLE);
		}
		if (currentValue < 60) {
			rv.setViewVisibility(R.id.dbMark3, View.INVISIBLE);
		}
		if (currentValue < 40) {
			rv.setViewVisibility(R.id.dbMark2, View.INVISIBLE);
		}
		if (currentValue < 30) {
			rv.setViewVisibility(R.id.dbMark1, View.INVISIBLE);
		}
		if (currentValue < 20) {
			rv.setViewVisibility(R.id.dbMark0, View.INVISIBLE);
		}
	}
	
	/**
	 * update all registered widgets.
	 */
	private void syncAllWidgetUI(Context ctx){
		// Looks up instances of SPLWidgetProvider by its fixed package and class name.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(
				new ComponentName("com.velnotec.sound.meter","com.velnotec.sound.meter.widget.SPLWidgetProvider"));
		
		for (int widgetId : widgetIds) {
			Intent i = new Intent(ctx, SPLWidgetProvider.class);
			i.setAction(COMMAND_ACTION);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent,
			// whose extras hold the last widget id.
			PendingIntent actionIntent = PendingIntent.getBroadcast(ctx, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews rv = new RemoteViews(ctx.getPackageName(),R.layout.spl_widget);
			
			// set action after clicking the widget
			rv.setOnClickPendingIntent(R.id.speaker_icon, actionIntent);
			rv.setOnClickPendingIntent(R.id.splText, actionIntent);
			rv.setOnClickPendingIntent(R.id.dbMark0, actionIntent);
			rv.setOnClickPendingIntent(R.id.dbMark1, actionIntent);
			rv.setOnClickPendingIntent(R.id.dbMark2, actionIntent);
			rv.setOnClickPendingIntent(R.id.dbMark3, actionIntent);
			rv.setOnClickPendingIntent(R.id.dbMark4, actionIntent);
			
			// Each pass builds fresh views, so marks are reset to visible and then hidden for the
			// current reading.
			resetDbMarks(rv);
			
			// set spl text
			if (isSPLServiceRunning()) {
				rv.setTextViewText(R.id.splText, getSPLText());
				updateDbMarks(rv);
			}
			else {
				rv.setTextViewText(R.id.splText, "000 dB");
			}

			// set alarm toggle
			Log.d("AAA","showAlarmIcon: " + showAlarmIcon());
			rv.setViewVisibility(R.id.alarmIcon, showAlarmIcon() ? View.VISIBLE : View.GONE);
			
			// update UI
			appWidgetManager.updateAppWidget(widgetId, rv);
		}
	}
	
	private void hookRecorderService() {
		// start SPLService
		if (!serviceBound) {
			serviceCallback = new Runnable() {
				
				@Override
				public void run() {
					// add consumer
					splService.addConsumer(WidgetService.this);
				}
			};

			// start service
			serviceBound = true;
			ServiceUtils.startAndBindService(this, mConnection, SPLService.class);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appWidgetManager = AppWidgetManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Toggles on the engine's state; the widgets are redrawn at once, before a new bind
			// has connected.
			if (intent.getIntExtra("request", -1) == REQUEST_ACTION){
				if (!isSPLServiceRunning()) {
					startSPLMeter();
				} else {
					stopSPLMeter();
				}
				syncAllWidgetUI(this);
			}
			else if (REQUEST_UPDATE == intent.getIntExtra("request", -1)){
				// hook SPLService if its already started
				if (ServiceUtils.isRunning(this, SPLService.class)){
					hookRecorderService();
				}
				syncAllWidgetUI(this);
			}
			else if (REQUEST_HOOK_BACK == intent.getIntExtra("request", -1)) {
				hookRecorderService();
			}
		}
		// Sticky restarts deliver a null intent, which the check above ignores.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Detaching stops SPLService from posting readings to this handler after destruction.
		if (serviceBound && splService != null) {
			splService.removeConsumer(this);
		}
		super.onDestroy();
	}

	/**
	 * SPLService reports being released; the widgets are redrawn and the binding is dropped so the
	 * next start binds again.
	 */
	@Override
	public void setRunning(boolean bRunning) {
		// SPLService is released
		if (!bRunning) {
			syncAllWidgetUI(this);
			if (serviceBound) {
				unbindService(mConnection);
				serviceBound = false;
			}
		}
	}
	
	/**
	 * this handler receives message from SPLService then change the UI
	 */
	@SuppressLint("HandlerLeak")
	private class UIMessageHandler  extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// DATA_MSG carries a Double reading. ERROR_MSG asks to stop.
			case SPLEngine.DATA_MSG:
				// DATA_MSG must carry a Double, or this cast throws.
				double dValue = (Double) msg.obj;
				
				// update maximum and current value
				if (maxValue < dValue) {
					maxValue = dValue;
				}
				currentValue = dValue;
				
				syncAllWidgetUI(WidgetService.this);
				break;
			case SPLEngine.ERROR_MSG:
				// Without a connected service, ERROR_MSG falls back to default handling.
				if (splService != null) {
					stopSPLMeter();
					break;
				}
				super.handleMessage(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * onBind returns this binder, which exposes no methods.
	 */
	public class WidgetServiceBinder extends Binder {
	}
}
