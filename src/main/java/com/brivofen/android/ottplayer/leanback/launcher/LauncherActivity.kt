package com.brivofen.android.ottplayer.leanback.launcher

/**
 * 10 seconds between automatic carousel page changes.
 */
private const val DEFAULT_AUTO_SCROLL_INTERVAL = 10 * 1000L

/**
 * Negative so these never collide with real row positions, which start at 0.
 */
private const val SLIDER_POSITION = -1
private const val HEADER_POSITION = -2

private const val ALPHA_ANIMATION_DURATION_TIME = 300L
/**
 * 2 seconds before a details video is started.
 */
private const val DETAILS_VIDEO_INTERVAL = 2 * 1000L

private const val NO_OPACITY = 0f
private const val QUARTER_OPACITY = 0.25f
private const val HALF_OPACITY = 0.5f
private const val FULL_OPACITY = 1f

private const val REQUEST_CODE_MAIN_ACTIVITY = 10000
private const val TAG_LAUNCHER_FRAGMENT = "LauncherFragmentTag"
private const val TAG_VIDEO_LIBRARY = "VideoLibraryTag"
private const val TAG_VIDEO_LIBRARY_CATEGORIES = "VideoLibraryCategoriesTag"
private const val TAG_VIDEO_LIBRARY_SUBCATEGORIES = "VideoLibrarySubcategoriesTag"
private const val TAG_APPS = "TAG_APPS"
private const val TAG_EPG_GRID = "TAG_EPG_GRID"
private const val TAG_EPG_PAID_CONTENT = "EpgPaidContentTag"
private const val TAG_ARCHIVE_HOME = "TAG_ARCHIVE_HOME"
private const val TAG_ARCHIVE_CATEGORY = "TAG_ARCHIVE_CATEGORY"
private const val TAG_ARCHIVE_FAVORITE_CATEGORY = "TAG_ARCHIVE_FAVORITE_CATEGORY"
private const val TAG_DIALOG_LOADING_EPG_DATA = "TAG_DIALOG_LOADING_EPG_DATA"
private const val TAG_DUMMY = "TAG_DUMMY"

private const val TAG_LOCKED_CHANNEL_DIALOG = "TAG_LOCKED_CHANNEL_DIALOG"
private const val TAG_PAID_CHANNEL_DIALOG = "TAG_PAID_CHANNEL_DIALOG"
private const val NO_INTERNET_CONNECTION_DIALOG_TAG = "no_internet_connection_dialog_tag"

/**
 * Fixed row order on the archive home screen; changing the order means changing these indices.
 */
private const val ARCHIVE_HOME_FAVORITES_ROW_POSITION = 0
private const val ARCHIVE_HOME_CATEGORIES_ROW_POSITION = 1
private const val ARCHIVE_HOME_RECOMMENDED_ROW_POSITION = 2
private const val ARCHIVE_HOME_LAST_WATCHED_ROW_POSITION = 3

private const val PERMISSION_ACCESS_NOTIFICATIONS = "android.permission.ACCESS_NOTIFICATIONS"

private const val VERTICAL_GRID_CACHE_SIZE = 16
const val EXTRA_EPG = "com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG"

const val SETTINGS_PACKAGE = "com.android.tv.settings"
private const val NETWORK_ACTIVITY_PATH = "com.android.tv.settings.connectivity.NetworkActivity"
