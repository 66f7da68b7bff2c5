package com.callalor.tv.erictvinstaller;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callalor.tv.erictvinstaller";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "34.94";
  public static final int VERSION_CODE = 3494;
  public static final boolean CODEC_QUEUE_DIAGNOSTICS = false;
  public static final boolean PLAY_STORE_NO_VPN = false;
}
