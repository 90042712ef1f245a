/*
 * Inserts channel rows at the top of the fragment's channel list one at a time, notifying position
 * 0 after each, so the given list ends up in reverse order; the fragment's view must exist when
 * this runs.
 */
package com.brivofen.android.ottplayer.epggrid

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel
import com.brivofen.android.ottplayer.model.ChannelItem

private class PreloadChannelsAction(
        private val channelsSubList: List<ChannelItem>,
        private val fragment: EpgGridFragment
) : () -> Unit {
    override fun invoke() {
        channelsSubList.forEach {
            fragment.channelsDataList.add(0, ChannelGridModel(it.channelNumber, it))
            fragment.view!!.findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter?.apply {
                notifyItemInserted(0)
            }
        }
    }
}
