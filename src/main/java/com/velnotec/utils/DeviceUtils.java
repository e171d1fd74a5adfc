/*
 * Reports whether the device's primary CPU ABI, from Build.CPU_ABI, is exactly armeabi-v7a.
 */
package com.velnotec.utils;

import android.os.Build;

public class DeviceUtils {
	private static final String OPT_ARMV7A = "armeabi-v7a";
	/**
	 * 判断CPU是否为ARM7A
	 * 
	 * @return boole
	 */
	public static final boolean isARM7vA(){
		return OPT_ARMV7A.equals(Build.CPU_ABI);
	}
	
}
