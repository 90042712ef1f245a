package com.brivofen.android.ottplayer.leanback.launcher.playback

/**
 * Marks that no tracks are included.
 */
private const val NO_TRACKS_INCLUDED = -1
