package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference that binds the fragment's progress handler, handed to the glue as its
 * progress callback.
 */
private class ChannelsPlaybackFragmentInitializePlayerGlue(viewModel: ChannelsPlaybackFragment) :
    FunctionReferenceImpl(0, viewModel, ChannelsPlaybackFragment::class.java, "onProgressChanged", "onProgressChanged()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as ChannelsPlaybackFragment).onProgressChanged()
    }

}
