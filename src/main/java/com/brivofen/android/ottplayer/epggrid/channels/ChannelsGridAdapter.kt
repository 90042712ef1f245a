/*
 * Creates channel-column rows, each a ChannelViewHolder over an inflated item_grid_channel layout,
 * and leaves everything else to BaseEpgGridAdapter.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.LayoutInflater
import android.view.ViewGroup

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class ChannelsGridAdapter(data: List<ChannelGridModel>) : BaseEpgGridAdapter<ChannelGridModel>(data) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ChannelGridModel> =
        ChannelViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_grid_channel, parent, false)
        )
}
