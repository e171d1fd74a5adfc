/*
 * Settings dialog that runs its own SPLEngine while open. It shows the live reading next to that
 * reading plus an integer offset, which the up and down buttons step. Readings arrive on
 * CalibrationHandler. OK stores the offset as an int under the preference key, and closing the
 * dialog either way stops the engine.
 */
package com.velnotec.sound.meter.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotec.sound.meter.R;
import com.velnotec.sound.meter.spl.SPLEngine;

@SuppressLint("HandlerLeak")
public class CalibrationPreference extends DialogPreference {
	/**
	 * Example: reading 52.3 with offset -3 shows "52.3db (-3db = 49.3db)", and offset 2 shows
	 * "52.3db (+2db = 54.3db)". The sign argument adds "+" only for zero and up, since negative
	 * numbers bring their own minus.
	 */
	private final static String MESSAGE_TEMPLATE="%.1fdb (%s%ddb = %.1fdb)";
	private TextView dbText;
	private int caliValue;
	private double dbValue=0;
	private SPLEngine engine;
	private class CalibrationHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SPLEngine.DATA_MSG: 
				dbValue=(Double)msg.obj;
				updateDbText();
				break;
			// The engine is dropped after an error, so onDialogClosed finds nothing left to stop.
			case SPLEngine.ERROR_MSG:
				engine.stopEngine();
				engine=null;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	public CalibrationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		updateSummary(0);
	}
	private void initView() {
		setDialogTitle(R.string.calibration_label);
	}
	private void updateDbText()
	{
		dbText.setText(
				String.format(MESSAGE_TEMPLATE, dbValue, (caliValue>=0?"+":""), caliValue, dbValue+caliValue)
				);
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		LayoutInflater vi=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vwMain=vi.inflate(R.layout.calibration_page,null);
		vwMain.findViewById(R.id.calc_up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				++caliValue;
				updateDbText();
			}
		});
		vwMain.findViewById(R.id.calc_down_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				--caliValue;
				updateDbText();
			}
		});
		dbText=(TextView)vwMain.findViewById(R.id.dbText);
		// Reloaded from preferences on each build, so steps made in a cancelled dialog are
		// discarded.
		caliValue=getSharedPreferences().getInt(getKey(), 0);
		engine=new SPLEngine(new CalibrationHandler());
		// 44.1 kHz mono 16-bit PCM. If this fails the dialog still opens, but without live
		// readings.
		boolean bReady=engine.initRecorder(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if(!bReady){
			Toast.makeText(getContext(),R.string.warning_device_error, Toast.LENGTH_LONG).show();
			engine=null;
		}else{
			engine.startEngine();
		}
		// Shows the offset at once; the reading is whatever dbValue last held until the engine
		// sends data.
		updateDbText();
		builder.setView(vwMain);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updatePreference(caliValue);
			}
		});
	}
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,Object defaultValue)
	{
	    final int value;
	    if(restorePersistedValue)
	    {
	        // The persisted value wins; otherwise the declared default string is parsed and saved,
	        // e.g. "0".
	        value = getSharedPreferences().getInt(getKey(), 0);
	    } else
	    {
	        value = Integer.parseInt(defaultValue.toString());
	    }
	    if(!restorePersistedValue)
	        persistInt(value);
	    updateSummary(value);
	}
	private void updatePreference(int newValue)
	{
		updateSummary(newValue);
		SharedPreferences.Editor editor=getEditor();
		editor.putInt(getKey(), newValue);
		// commit writes synchronously before the method returns.
		editor.commit();
	}
	private void updateSummary(int v)
	{
		setSummary(getContext().getString(R.string.calibration_label)+": "+v);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		 // Runs for both OK and cancel; the engine thread ends after its current block.
		 if (engine!=null && engine.isRunning()) {
		    	engine.stopEngine();
		 }
		 engine=null;
	}
}
