package com.valtavex.user;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtavex.user";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "OPPO";
  public static final int VERSION_CODE = 269;
  public static final String VERSION_NAME = "2.6.9";
}
