/*
 * Recording thread that reads the microphone in blocks of sampleRate/updatingRate samples and
 * sends one DATA_MSG level per block to the hooked Handler. Call initRecorder, then startEngine.
 * stopEngine only clears the flag, so the loop ends after its current block, releases the recorder
 * and sends a final reading of 0. A failure ends the run with ERROR_MSG. A Thread starts only
 * once, so another run needs recreate().
 */
package com.velnotec.sound.meter.spl;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

public class SPLEngine extends Thread{
	
	private static final int CALIB_DEFAULT=-90;
	private int caliberation=CALIB_DEFAULT;
	private int sampleRate;
	private int channelAF;
	private int encodingAF;
	private volatile boolean running=false;
	private Handler dataHandler=null;
	private AudioRecord recorder=null;
	/**
	 * Blocks per second: at 44100 Hz the default of 4 gives 11025 samples, one reading every 250
	 * ms.
	 */
	private int updatingRate=4;//update 4 times every seconds
	public final static int ERROR_MSG=-1;
	public final static int DATA_MSG=1;
	public SPLEngine(Handler handler) {
		super();
		dataHandler=handler;
		caliberation=CALIB_DEFAULT;
		running=false;
	}
	public int getUpdatingRate() {
		return updatingRate;
	}
	public void setUpdatingRate(int updatingRate) {
		this.updatingRate = updatingRate;
	}
	public void hookDataHandler(Handler handler)
	{
		// Uses the same lock as the sends in run, so once this returns no send uses the old
		// handler.
		synchronized(this){
			if(dataHandler!=handler)
				dataHandler=handler;
		}
	}
	public boolean initRecorder(int freq, int channelAF, int encodingAF)
	{
		boolean result=true;
		sampleRate=freq;
		this.channelAF=channelAF;
		this.encodingAF=encodingAF;
		int bufSize=AudioRecord.getMinBufferSize(freq, channelAF, encodingAF);
		recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate,
				channelAF,
				encodingAF,
				bufSize*2);
		
		if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			recorder.release();
			recorder=null;
			// On failure the handler is cleared too, so a later run reports nothing.
			dataHandler=null;
			result=false;
		}
		return result;
	}
	public void startEngine()
	{
		running=true;
		start();
	}
	public void stopEngine()
	{
		running=false;
	}
	public boolean isRunning() {
		return running;
	}
	public int getCalibValue()
	{
		return caliberation;
	}
	public void setCalibValue(int value)
	{
		caliberation=value;
	}
	public SPLEngine recreate()
	{
		// Copies the rate, calibration and audio format, with a new recorder and no handler; the
		// caller hooks one.
		SPLEngine ret=new SPLEngine(null);
		ret.setUpdatingRate(updatingRate);
		ret.setCalibValue(caliberation);
		ret.initRecorder(sampleRate, channelAF, encodingAF);
		return ret;
	}
	@Override
	public void run() {
		try {
			Message msg;
			recorder.startRecording();
			while(running)
			{
				// An updatingRate of 0 throws here and ends the run with ERROR_MSG.
				int size=sampleRate/updatingRate;
				short[] tempBuffer=new short[size];
				int nRead=0;
				while(nRead<size)
				{
					// read may return fewer samples than asked, so the loop keeps reading until
					// the block is full.
					int n=recorder.read(tempBuffer, nRead, size-nRead);
					// A negative count is an error code, e.g. a lost microphone; it ends the run.
					if(n<0)
						throw new IllegalStateException("AudioRecord.read returned "+n);
					nRead+=n;
				}
				double splValue=SPLCalculator.calcSPL(tempBuffer,caliberation);
				synchronized (this) {
					if(dataHandler!=null){
						msg=dataHandler.obtainMessage(DATA_MSG, splValue);
						dataHandler.sendMessage(msg);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (this) {
				if(dataHandler!=null){
					// String.valueOf turns an exception without a message into "null".
					Message msg=dataHandler.obtainMessage(ERROR_MSG, String.valueOf(e.getLocalizedMessage()));
					dataHandler.sendMessage(msg);
				}
			}
		}
		if(recorder!=null)
		{
			recorder.stop();
			recorder.release();
			recorder=null;
		}
		synchronized (this) {
			if(dataHandler!=null){
				// A final 0 reading lets displays reset after stopping.
				Message msg=dataHandler.obtainMessage(DATA_MSG, 0d);
				dataHandler.sendMessage(msg);
			}
		}
	}
}
