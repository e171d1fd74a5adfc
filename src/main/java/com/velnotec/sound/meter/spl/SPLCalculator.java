package com.velnotec.sound.meter.spl;

/**
 * Sound pressure level of one block of 16-bit samples: 20*log10(rms / 0.00002) plus a
 * calibration offset, in sample units against the 20 uPa reference. Never below 0.
 */
public class SPLCalculator {
	private static final double REFERENCE=0.00002;

	public static double calcSPL(short[] buffer, int caliberation)
	{
		double sum=0;
		for(short sample:buffer){
			sum+=(double)sample*sample;
		}
		return level(sum, buffer.length, caliberation);
	}
	/**
	 * Raw 16-bit little-endian PCM with interleaved channels; a trailing partial frame is left out.
	 */
	public static double calcSPL(byte[] buffer, int channels, double caliberation)
	{
		int count=buffer.length/(2*channels)*channels;
		double sum=0;
		for(int i=0;i<count;i++){
			short sample=(short)((buffer[2*i]&0xff)|(buffer[2*i+1]<<8));
			sum+=(double)sample*sample;
		}
		return level(sum, count, caliberation);
	}
	private static double level(double sum, int count, double caliberation)
	{
		// Silence gives -Infinity and an empty block NaN; both end up as 0.
		double spl=20*Math.log10(Math.sqrt(sum/count)/REFERENCE)+caliberation;
		return spl>0?spl:0;
	}
}
