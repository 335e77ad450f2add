package com.brivato.botecoos;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brivato.botecoos";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean PUBLIC_DISTRIBUTION = false;
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.0.20";
}
