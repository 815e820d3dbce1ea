package com.elbedor.android.citymaps2go;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbedor.android.citymaps2go";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playLite";
  public static final int VERSION_CODE = 173;
  public static final String VERSION_NAME = "3.13.1";
}
