package com.rallerel.musicapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rallerel.musicapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30300;
    public static final String VERSION_NAME = "30300";
}
