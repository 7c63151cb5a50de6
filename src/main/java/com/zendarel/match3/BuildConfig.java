package com.zendarel.match3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zendarel.match3";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11";
  public static final int VERSION_CODE = 40;
}
