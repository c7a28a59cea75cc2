package com.draratra.app;

/**
 * Static build-time flags.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.draratra.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  /** The system property draratra.apiBaseUrl points runs and tests at another server. */
  public static final String API_BASE_URL = System.getProperty("draratra.apiBaseUrl", "https://api.example/draratra/");
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.0";
}
