package com.velnotec.sound.meter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
