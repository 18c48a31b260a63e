package com.quanotra.mitube;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanotra.mitube";
  public static final String BUILD_TYPE = "release_production";
  public static final String FLAVOR = "mio";
  public static final int VERSION_CODE = 1053501;
  public static final String VERSION_NAME = "1.5.35.1";
}
