package com.brivofen.android.ottplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bulsat.android.bbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bulsatcom";
  public static final int VERSION_CODE = 200010;
  public static final String VERSION_NAME = "2.0.1";
  public static final String BASE_URL = "https://play.ottservice.example/";
  public static final String API_VERSION = "v1/";
  public static final String CONFIG_URL = ((BASE_URL) + (API_VERSION)) + ("android/config");
  public static final String CALLER_ID = "com.brivofen.android.launcher.bulsatcom";
  public static final boolean SHOW_PAID_CHANNEL_SUBTITLE = false;
  public static final Long BUFFERING_STREAM_PROGRESS_BAR_INITIAL_DELAY = 8000L;
  public static final boolean FEATURE_KEYCODE_BACK_SHOWS_MENU = false;
  public static final boolean FEATURE_USE_LEGACY_TV_PLAYER = false;
  public static final boolean FEATURE_KEYCODE_DPAD_CENTER_SHOWS_CHANNEL_LIST = true;
  public static final boolean FEATURE_SHOW_WELCOME_SCREEN = false;
  public static final boolean FEATURE_OPEN_ARCHIVE_FROM_MINIEPG = false;
  public static final boolean FEATURE_ARCHIVE_HAS_MY_SHOWS = false;
  public static final boolean FEATURE_RECOMMENDATIONS_CONTENT_PROVIDER_ENABLED = false;
  public static final boolean FEATURE_CHANNEL_LIST_LOADING_ANIMATION = true;
  public static final boolean FEATURE_GOOGLE_CERTIFICATION = true;
  public static final boolean FEATURE_SHOW_MINI_EPG_ON_NEXT_EVENT_START = true;
}
