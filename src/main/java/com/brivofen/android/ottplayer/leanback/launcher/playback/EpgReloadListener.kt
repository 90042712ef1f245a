package com.brivofen.android.ottplayer.leanback.launcher.playback

import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD

/**
 * A callback interface that a class must implement if it would like to receive callbacks when the user selects an EPG.
 */
interface EpgReloadListener {
    /**
     * Called with the EPG entry the user picked; the shown code only declares the callback.
     */
    fun onEpgSelected(epg: EPGVOD)
}
