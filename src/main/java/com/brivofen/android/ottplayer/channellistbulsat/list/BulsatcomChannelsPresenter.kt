/*
 * Builds and binds channel row holders for leanback and forwards selection animation to them. Each
 * holder is created with the same overlay LiveData, then bound to a ChannelItemRow and has its
 * access icons updated.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.leanback.widget.Presenter
import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow

class BulsatcomChannelsPresenter : Presenter() {

    /**
     * This single instance is shared by every holder this presenter creates.
     */
    private val secondOverlayLiveData = MutableLiveData<Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        return ChannelsRowViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_bulsatcom_channel_list, parent, false),
            secondOverlayLiveData
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        if (viewHolder as? ChannelsRowViewHolder != null) {
            // Items that are not a ChannelItemRow are skipped, and the holder keeps whatever it
            // showed before.
            val data = item as? ChannelItemRow ?: return
            viewHolder.bind(data)
            viewHolder.updateAccessIcons(data)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder as? ChannelsRowViewHolder)?.unbind()
    }

    /**
     * Holders of any other type are ignored.
     */
    fun animateSelect(vh: ViewHolder, selected: Boolean) {
        (vh as? ChannelsRowViewHolder)?.animateView(selected)
    }
}
