package com.norvivio.template;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.duks.suho";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hdc";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.5";
  public static final String HostUrl = "https://";
}
