/*
 * Adapts the leanback transport glue to channel playback around the shared
 * ChannelsPlaybackViewModel, and reports each progress tick to a callback supplied by its owner.
 * Attaching to a host first assigns a ChannelsPlaybackControlsRow. That assignment goes through
 * the overridden setControlsRow, which builds the primary actions adapter and captures the
 * play/pause action before the base class receives the row. The row presenter pairs a transport
 * presenter with a description presenter that reads the same view model. Play/pause clicks are
 * left to the owning fragment, and play only forwards to the view model.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import android.content.Context
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.leanback.LeanbackPlayerAdapter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelDescriptionPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelsActionsPlaybackPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelsPlaybackControlsRow
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelsPlaybackTransportRowPresenter

class ChannelsControlGlue(
    context: Context,
    playerAdapter: LeanbackPlayerAdapter,
    private val viewModel: ChannelsPlaybackViewModel,
    private val onProgressChanged: () -> Unit
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {

    /**
     * Both getters read the view model's LiveData on every access, so they return null until the
     * view model has posted a value.
     */
    val epgList get() = viewModel.epgList.value
    var playPauseAction: PlaybackControlsRow.PlayPauseAction? = null
    /**
     * Seek state that this class only stores and never changes itself; the fragment reads
     * isInSeek, inSeekEpg and seekPosition when it decides whether seeking forward is allowed.
     */
    var inSeekEpg: EPG? = null
    var isInSeek = false
    var seekPosition: Long = -1
    val epg get() = viewModel.playingEpg.value
    override fun onAttachedToHost(host: PlaybackGlueHost) {
        val controlRow = ChannelsPlaybackControlsRow(this)
        // Assigning the property calls the overridden setControlsRow below, so the actions adapter
        // is in place before the base attach runs.
        controlsRow = controlRow
        super.onAttachedToHost(host)
    }

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        // The description presenter gets the view model directly, so it can read EPG data without
        // going through this glue.
        val descriptionPresenter = ChannelDescriptionPresenter(viewModel)
        return ChannelsPlaybackTransportRowPresenter(descriptionPresenter)

    }

    override fun onUpdateProgress() {
        super.onUpdateProgress()
        // Runs after the base has refreshed its progress, so the owner sees the updated position.
        onProgressChanged()
    }

    override fun setControlsRow(controlsRow: PlaybackControlsRow?) {
        val adapter = ArrayObjectAdapter(
            ChannelsActionsPlaybackPresenter(
                viewModel
            )
        )
        // The base fills the adapter with its default primary actions; play/pause is taken from
        // index 0, and as? leaves playPauseAction null if another action sits there.
        super.onCreatePrimaryActions(adapter)
        playPauseAction = adapter.get(0) as? PlaybackControlsRow.PlayPauseAction
        controlsRow?.primaryActionsAdapter = adapter
        super.setControlsRow(controlsRow)
    }

    override fun onActionClicked(action: Action) {
        // Play/pause clicks are ignored
        if (action is PlaybackControlsRow.PlayPauseAction) {
            // Returning keeps the base glue's own handling of this action from running; the
            // fragment's row listener handles play/pause instead.
            return
        }
        super.onActionClicked(action)
    }

    fun play(epg: EPG, position: Long) {
        // Only forwards the EPG and position to the view model; this glue does not touch the
        // player here.
        viewModel.playEpg(epg, position)
    }


}
