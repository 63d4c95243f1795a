package com.pritarel.customer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pritarel.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloud";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "0.1.55";
  public static final String BASE_URL = "https://backend.example";
  public static final String BUILD_ENV = "cloud";
  public static final boolean ALLOW_DEV_CODE = Boolean.parseBoolean("false");
}
