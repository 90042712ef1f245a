/*
 * Two values naming whether the clock is shown or hidden.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums

enum class ClockAnimationState{
    SHOW,
    HIDE
}
