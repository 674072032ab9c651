package com.telnetec.android.chest;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telnetec.android.chest";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cgFull";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "3.0.4";
}
