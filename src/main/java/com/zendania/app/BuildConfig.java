package com.zendania.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zendania.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "2.1.4";
  // Fields from default config.
  public static final String UTSVersion = "36423839393144";
  public static final String OAK = "YOUR_OAK";
}
