package com.alrera.draw;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alrera.draw";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "@string/app_version";
    public static final int VERSION_CODE = 175;
}
