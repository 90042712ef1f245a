package com.brivofen.android.ottplayer.leanback.launcher.playback

/**
 * A callback interface that a class must implement if it would like to receive callbacks when the
 * track info has changed.
 */
interface TrackInfoUpdate {

    /**
     * A callback when the subtitles state has changed.
     *
     * @param isDisabled are the subtitles disabled?
     * @param name if they are enabled, what is showing
     */
    fun onSubtitlesChanged(isDisabled: Boolean, name: String?)

    /**
     * Callback when the Audio track state has changed.
     *
     * @param isDisabled is the audio track selection disabled?
     * @param name what track description is being used
     */
    fun onAudioChanged(isDisabled: Boolean, name: String?)
}
