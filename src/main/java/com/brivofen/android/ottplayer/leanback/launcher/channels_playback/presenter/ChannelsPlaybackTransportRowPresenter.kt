package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter

/**
 * Ends with a slash so a path segment can be appended directly.
 */
private const val TUMBLRS_ENDPOINT = "https://media.example/v1/tumblrs/"
