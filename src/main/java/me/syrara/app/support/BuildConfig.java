package me.syrara.app.support;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.syrara.app.support";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 14001;
  public static final String VERSION_NAME = "5.1.0";

  public static final String MAIN_SCHEME = "https://";
  public static final String MAIN_HOST = "www.host.example";
  public static final String APP_ID = "android";
  public static final boolean LOGGER = false;
  public static final boolean DEBUG_MENU = false;
  public static final boolean NEED_BASIC_AUTH = false;
}
