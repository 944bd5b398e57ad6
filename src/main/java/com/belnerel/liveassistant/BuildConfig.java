package com.belnerel.liveassistant;

/**
 * Auto-generated build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_QA = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "22.5.90";
    public static final int VERSION_CODE = 22590;
    public static final String APPLICATION_ID = "com.belnerel.liveassistant";
    public static final String DEFAULT_BACKEND_BASE_URL = "https://backend.example";
    public static final String BACKEND_COMPATIBLE_VERSION = "22.5.7";
    public static final String BUILD_TIME = "2026-09-03T12:09:07.826126300Z";
}
