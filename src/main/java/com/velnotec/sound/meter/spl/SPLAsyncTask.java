/*
 * Polls a shared byte buffer on its own thread. About every 60 ms it turns the buffer into a
 * level, either through SPLCalculator or through a placeholder built from the first two bytes, and
 * posts the level to the AudioViz on its UI thread. setViz and the other setters must be called
 * before start. dispose clears running and waits for the thread, which posts a final 0.0 as it
 * exits.
 */
package com.velnotec.sound.meter.spl;

import com.velnotec.sound.meter.widget.AudioViz;

public class SPLAsyncTask {
	private int channels;
	private double caliberation;
	private volatile boolean running;
	private boolean usingNoiseMeter;
	private Thread calcThread;
	private byte[] buffer = null;
	private int dropCount = 0;
	/**
	 * Number of initial buffers that setBuffer discards.
	 */
	public static int MAX_DROP_COUNT = 10;
	private AudioViz viz;
	
	public boolean isUsingNoiseMeter() {
		return usingNoiseMeter;
	}
	public void setUsingNoiseMeter(boolean usingNoiseMeter) {
		this.usingNoiseMeter = usingNoiseMeter;
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}
	public int getChannels() {
		return channels;
	}
	public void setChannels(int channels) {
		this.channels = channels;
	}
	public AudioViz getViz() {
		return viz;
	}
	public void setViz(AudioViz viz) {
		this.viz = viz;
	}
	public double getCaliberation() {
		return caliberation;
	}
	public void setCaliberation(double caliberation) {
		this.caliberation = caliberation;
	}
	public byte[] getBuffer() {
		return buffer;
	}
	public void setBuffer(byte[] buffer) {
		// drop the first MAX_DROP_COUNT buffers, keep the later ones
		if (dropCount < MAX_DROP_COUNT) {
			dropCount++;
		} else {
			this.buffer = buffer;
		}
	}
	private void updateAudioViz(final double dSPL) {
		viz.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, so a value posted just before dispose is not
				// drawn.
				if (running) {
					viz.setDbValue(dSPL);
				}
			}
		});
	}
	private double dummySPL(byte[] buf)
	{
		// Big-endian signed 16-bit value from the first two bytes, so the buffer needs at least
		// two. Example: bytes 0x40 and 0x00 give 16384, and 16384/65536*200+10 = 60. The result
		// ranges from 10 to 110.
		int nVal=(buf[0]<<8) | (buf[1]&0xFF);
		return Math.abs(nVal)/65536.0*200.0+10;
	}
	public void start()
	{
		calcThread=new Thread(new Runnable() {
			@Override
			public void run() {
				while(running){
					// Until setBuffer keeps a buffer, the loop naps 1 ms and checks again.
					if(buffer==null || buffer.length==0)
					{
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					double dSPL;
					if(isUsingNoiseMeter())
					{
						dSPL=SPLCalculator.calcSPL(buffer, channels,caliberation);
					}else{
						dSPL=dummySPL(buffer);
						
					}
					updateAudioViz(dSPL);
					try {
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				viz.post(new Runnable() {
					@Override
					public void run() {
						viz.setDbValue(0.0);
					}
				});
				calcThread=null;
			}
		});
		running=true;
		calcThread.start();
	}
	public void dispose()
	{
		running=false;
		// Read once: the thread clears the field when it ends.
		Thread thread=calcThread;
		if(thread!=null){
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
