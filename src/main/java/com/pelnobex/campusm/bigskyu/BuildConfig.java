package com.pelnobex.campusm.bigskyu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnobex.campusm.sheridan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appstore";
  public static final int VERSION_CODE = 9095558;
  public static final String VERSION_NAME = "9.9.2";
}
