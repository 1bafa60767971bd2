package com.cydevik.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cydevik.app";
  public static final String BUILD_TYPE = "apk";
  public static final String APP_TYPE = "mobile";
  public static final String DEV_URL = "http://10.0.2.2:8080/";
  public static final String PROD_URL = "https://service.example/";
  public static final int VERSION_CODE = 847;
  public static final java.lang.String VERSION_NAME = "0.8.47";
}
