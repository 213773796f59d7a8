package com.lanmenix.scp50;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanmenix.scp50.lanzhouwenlixueyuan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "5.1.20.0909";
}
