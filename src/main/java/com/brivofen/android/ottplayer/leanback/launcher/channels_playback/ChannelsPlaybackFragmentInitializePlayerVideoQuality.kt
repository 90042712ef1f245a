package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference that binds the fragment's video quality handler as a one-argument callback.
 */
private class ChannelsPlaybackFragmentInitializePlayerVideoQuality(viewModel: ChannelsPlaybackFragment) :
    FunctionReferenceImpl(1, viewModel, ChannelsPlaybackFragment::class.java, "onVideoQualityUpdate", "onVideoQualityUpdate(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Forwards the quality string to the fragment held as the receiver.
     */
    override fun invoke(quality: String) {
        (this.receiver as ChannelsPlaybackFragment).onVideoQualityUpdate(
            quality
        )
    }

}
