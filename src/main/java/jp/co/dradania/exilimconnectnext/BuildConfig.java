package jp.co.dradania.exilimconnectnext;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.dradania.exilimconnectforgolf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "golf";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "3.0.7";
}
