package com.valranix.general;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.valranix.activity";
  
  public static final String BUILD_TYPE = "release";
  
  public static final String BUILD_TIME = "230507_230325";
  
  public static final boolean DEBUG = false;
  
  public static final String VERSION_NAME = "1.0";
  
  public static final int VERSION_CODE = 2;
}
