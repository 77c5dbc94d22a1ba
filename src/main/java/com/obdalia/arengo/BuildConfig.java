package com.obdalia.arengo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obdalia.arengo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final String LOCAL_PREVIEW_ORIGIN = "http://127.0.0.1:8791";
  public static final String ORIGIN = "https://workspace.example";
}
