/*
 * Declares one hook that takes a key event and an optional EPG entry and returns a Boolean.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.handler

import android.view.KeyEvent

import com.brivofen.android.ottplayer.backend.rest.model.EPG

interface ChannelsKeyEventHandler {
    fun onKeyEvent(keyEvent: KeyEvent, epg: EPG?): Boolean
}
