package com.jaltarix.passwear;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jaltarix.passwearforgood";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jaltarix";
  public static final int VERSION_CODE = 1289;
  public static final String VERSION_NAME = "1.4.1-1.5.3-1-gdcee62e";
}
