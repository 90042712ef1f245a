/*
 * Holds three mutable, nullable strings for the audio, video and subtitle selections in use.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

class SettingsManager(
    var currentlyUsedAudio: String?,
    var currentlyUsedVideo: String?,
    var currentlyUsedSubs: String?,
    ) {

}
