package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

/**
 * Minus one marks that no tracks are included.
 */
private const val NO_TRACKS_INCLUDED:Int = -1
