/*
 * The two display states of the VOD details panel, which the playback fragment toggles.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

enum class VodViewState {
    EXPANDED,
    COLLAPSED
}
