package com.talnodor.pt_kevlok;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.talnodor.pt_kevlok";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 623;
  public static final String VERSION_NAME = "6.2.3";
}
