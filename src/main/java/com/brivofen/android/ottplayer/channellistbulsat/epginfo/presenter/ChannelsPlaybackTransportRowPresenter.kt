package com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.PlaybackSeekUi
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

/**
 * Length in milliseconds of the transport controls alpha fade.
 */
const val CONTROLS_ALPHA_ANIMATION_DURATION: Long = 1500

/**
 * Transport row of the channel list: its description area holds the row of programmes
 * (descriptionPresenter), its seek bar seeks through the selected programme with the seek client
 * handed in by ChannelListRowsFragment.
 */
class ChannelsPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {

    private var seekUiClient: PlaybackSeekUi.Client? = null
    private val viewHolders = mutableListOf<ViewHolder>()

    // the JVM name keeps the property's setter apart from the inherited setDescriptionPresenter
    @set:JvmName("setDescriptionRowPresenter")
    var descriptionPresenter: Presenter? = null
        set(value) {
            field = value
            setDescriptionPresenter(value)
        }

    fun setPlaybackSeekUiClient(client: PlaybackSeekUi.Client) {
        seekUiClient = client
        viewHolders.forEach { it.setPlaybackSeekUiClient(client) }
    }

    fun changeThumbsBackgroundVisibility(visibility: Int) {
        viewHolders.forEach {
            it.view.findViewById<View>(androidx.leanback.R.id.thumbs_row)?.visibility = visibility
        }
    }

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val vh = super.createRowViewHolder(parent) as ViewHolder
        seekUiClient?.let { vh.setPlaybackSeekUiClient(it) }
        viewHolders.add(vh)
        return vh
    }
}
