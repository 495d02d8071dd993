package com.syredor.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syredor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fastmailArm7";
  public static final int VERSION_CODE = 110411;
  public static final String VERSION_NAME = "1.04.11";
  public static final String FLAVOR_brand = "syredor";
  public static final String FLAVOR_abi = "arm7";
}
