package com.eu.mediahub.ottclient.tv.launcher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bulsat.android.bbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bulsatcom";
}
