package com.calnevio.simplebattery;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
