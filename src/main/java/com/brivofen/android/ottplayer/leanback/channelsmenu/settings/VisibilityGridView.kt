/*
 * Channel grid where OK flips the selected channel's visibility, then saves the settings on the
 * server, reports the change to the controller and redraws just that card.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController

// visibility = channels shown in or hidden from the channel lists
class VisibilityGridView(context: Context) : AbstractChannelSettingsGridView(context) {

    /**
     * Selection and focus start on the first card so the remote can act at once.
     */
    init {
        setSelectedPosition(0)
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                // With no channel list the click does nothing; otherwise the channel at the
                // current selection is changed in place.
                val selectedChannel = channelList?.get(selectedPosition) ?: return
                // A missing visibility counts as visible, as the card shows it.
                selectedChannel.isVisible = !(selectedChannel.isVisible ?: true)
                SettingsHelper.saveSettingsOnServer()
                ChannelController.onChannelsDataChanged()
                // Only the changed card rebinds.
                adapter?.notifyItemChanged(selectedPosition)
            }
        }
    }

    override val holderType: Int
        get() = TYPE_VISIBILITY
}
