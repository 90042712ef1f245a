/*
 * A guided-step chooser for VOD that reuses the channel settings chooser, swapping in its own
 * theme and audio icon.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment

class VodSettingsChooser : ChannelSettingsChooserFragment() {

    @StyleRes
    override fun onProvideTheme(): Int {
        return R.style.Bbox_Vod_Playback_Leanback_GuidedStep
    }

    @DrawableRes
    override fun getAudioDrawable(): Int {
        return R.drawable.ic_audio
    }
}
