package com.quaravex.mmplaylistapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaravex.mymixtapes.uae";
  public static final String BUILD_TYPE = "productionRelease";
  public static final String FLAVOR = "universalMena";
  public static final int VERSION_CODE = 238;
  public static final String VERSION_NAME = "1.2.1";
  // Fields from build type: productionRelease
  public static final boolean IS_ADJUST_PRODUCTION_ENVIRONMENT = true;
}
