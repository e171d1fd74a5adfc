/*
 * Stand-in for the AdMob ad request: test devices are taken and nothing is sent.
 */
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public AdRequest addTestDevice(String deviceId) {
        return this;
    }
}
