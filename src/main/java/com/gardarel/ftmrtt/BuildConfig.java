package com.gardarel.ftmrtt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.gardarel.ftmrtt";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 230901;
    public static final String VERSION_NAME = "23.09.01";
}
