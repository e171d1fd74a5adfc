/*
 * UI-side Handler that turns engine messages into view updates. Each DATA_MSG sets the current
 * reading, raises the running maximum when it is exceeded and picks a descriptive label by 10 dB
 * band. ERROR_MSG stops the engine and clears the display. The views, context and engine must all
 * be set before messages arrive, and setContext must come before setMaxText, which formats with
 * it. The maximum persists until resetMaxValue.
 */
package com.velnotec.sound.meter.spl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotec.sound.meter.R;
import com.velnotec.sound.meter.widget.AudioViz;

public class SPLMessageHandler extends Handler {
	private final static String MAX_TEMPLATE="%s: %.1f";
	private Context context;
	private SPLEngine engine;
	private TextView maxText;
	private TextView dbText;
	private TextView splText;
	private AudioViz audioViz;
	private ImageView actionImage;
	/**
	 * Starts at 0, so only positive readings can become the maximum.
	 */
	private double maxValue=0;
	public SPLEngine getEngine() {
		return engine;
	}
	public void setEngine(SPLEngine engine) {
		// Used only to stop the engine when an error arrives.
		if(this.engine!=engine){
			this.engine=engine;
		}
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public TextView getMaxText() {
		return maxText;
	}
	public void setMaxText(TextView maxText) {
		this.maxText = maxText;
		if(this.maxText!=null){
			this.maxText.setText(String.format(MAX_TEMPLATE,getContext().getString(R.string.max_label), maxValue));
		}
	}
	public TextView getDbText() {
		return dbText;
	}
	public TextView getSplText() {
		return splText;
	}
	public void setSplText(TextView splText) {
		this.splText = splText;
	}
	public void setDbText(TextView dbText) {
		this.dbText = dbText;
	}
	public AudioViz getAudioViz() {
		return audioViz;
	}
	public void setAudioViz(AudioViz audioViz) {
		this.audioViz = audioViz;
	}
	public ImageView getActionImage() {
		return actionImage;
	}
	public void setActionImage(ImageView actionImage) {
		this.actionImage = actionImage;
	}
	public void resetMaxValue() {
		maxValue = 0;
		// Needs maxText and audioViz set.
		getMaxText().setText(
				String.format(MAX_TEMPLATE, getContext().getString(
						R.string.max_label), maxValue));
		getAudioViz().setMaxValue(maxValue);
	}
	private void updateSplText(double value){
		// Exactly 0 is the engine's final reading after stopping. The bands are half-open: 45.2
		// picks sound_text_50, 130 or more picks sound_text_140, and negative values fall into
		// sound_text_10.
		if(0==value){
			getSplText().setText(getContext().getString(R.string.sound_text_0));
		}else if(value<10){
			getSplText().setText(getContext().getString(R.string.sound_text_10));
		}else if(value<20){
			getSplText().setText(getContext().getString(R.string.sound_text_20));
		}else if(value<30){
			getSplText().setText(getContext().getString(R.string.sound_text_30));
		}else if(value<40){
			getSplText().setText(getContext().getString(R.string.sound_text_40));
		}else if(value<50){
			getSplText().setText(getContext().getString(R.string.sound_text_50));
		}else if(value<60){
			getSplText().setText(getContext().getString(R.string.sound_text_60));
		}else if(value<70){
			getSplText().setText(getContext().getString(R.string.sound_text_70));
		}else if(value<80){
			getSplText().setText(getContext().getString(R.string.sound_text_80));
		}else if(value<90){
			getSplText().setText(getContext().getString(R.string.sound_text_90));
		}else if(value<100){
			getSplText().setText(getContext().getString(R.string.sound_text_100));
		}else if(value<110){
			getSplText().setText(getContext().getString(R.string.sound_text_110));
		}else if(value<120){
			getSplText().setText(getContext().getString(R.string.sound_text_120));
		}else if(value<130){
			getSplText().setText(getContext().getString(R.string.sound_text_130));
		}else{
			getSplText().setText(getContext().getString(R.string.sound_text_140));
		}
	}
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case SPLEngine.DATA_MSG: 
			double dValue=(Double)msg.obj;
			if (maxValue < dValue) {
				maxValue = dValue;
				// The viz gets whole numbers truncated toward zero, e.g. 72.8 becomes 72, while
				// the text keeps one decimal.
				getAudioViz().setMaxValue((int) maxValue);
				getMaxText().setText(
						String.format(MAX_TEMPLATE, getContext().getString(
								R.string.max_label), maxValue));
			}
			getAudioViz().setDbValue((int) dValue);
			getDbText().setText(String.format("%.1f", dValue));
			updateSplText(dValue);
			break;
		case SPLEngine.ERROR_MSG:
			// Without an engine, the error is left to the base Handler.
			if (engine != null) {
				engine.stopEngine();
				getAudioViz().setDbValue(0.0);
				getDbText().setText("");
				splText.setText(R.string.sound_text_0);
				getActionImage().setImageResource(R.drawable.stop_audio_large);
				break;
			}
			super.handleMessage(msg);
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
