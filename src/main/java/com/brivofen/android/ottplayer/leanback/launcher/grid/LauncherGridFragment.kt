package com.brivofen.android.ottplayer.leanback.launcher.grid

/**
 * Fixed rows occupy positions 0 to 3, so channel categories start at 4.
 */
private const val RECENTLY_WATCHED_ROW_POSITION = 0L

private const val INSTALLED_APPS_ROW_POSITION = 1L

private const val VIDEO_LIBRARY_ROW_POSITION = 2L

private const val FAVORITES_CHANNELS_ROW_POSITION = 3L

private const val FIRST_CHANNEL_CATEGORY_POSITION = 4L
