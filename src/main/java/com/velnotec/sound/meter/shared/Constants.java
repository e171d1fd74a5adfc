/*
 * Shared setting keys, and the 3000 ms minimum gap between alarm vibrations.
 */
package com.velnotec.sound.meter.shared;

public interface Constants {
	public final static long NOTIFYING_TIME_SPAN=3000;
	public static final String BACKGROUND_SERVICE_KEY = "setting_background";
	public static final String CALIBRATION_KEY="setting_calibration";
	public static final String UPDATE_FREQ_KEY="setting_update_interval";
}
