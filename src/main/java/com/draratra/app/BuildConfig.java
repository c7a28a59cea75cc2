package com.draratra.app;

/**
 * Static build-time flags.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.draratra.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String API_BASE_URL = "https://api.example/draratra/";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.0";
}
