package com.jaltarix.passwearforgood;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.jaltarix.passwearforgood";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appstore";
  public static final int VERSION_CODE = 1289;
  public static final String VERSION_NAME = "1.4.1";
}
