/*
 * Lets the remote reorder channels: OK picks the selected channel, moving the selection or typing
 * a channel number carries it, and OK again saves. Picking snapshots the order and every channel's
 * number. Saving sorts the controller's list, uploads the settings and reports the change, while
 * restoreChannelOrderIfNotSaved rolls an unsaved move back to that snapshot. movedPosition, both
 * snapshots and isOrderSaved are the state these steps share.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * Held by movedPosition outside reorder mode; moveChannel does nothing while the old position is
 * negative.
 */
private const val NO_MOVED_POSITION = -1

// reorder = channel numbers and order of the channel list
class ReorderChannelsGridView(context: Context) : AbstractChannelSettingsGridView(context) {

    private var reorderMode = false

    /**
     * True while a picked channel moves with the selection; OK saves its new place, and back
     * (through restoreChannelOrderIfNotSaved) puts the order back as it was.
     */
    val isReorderMode: Boolean
        get() = reorderMode

    /**
     * Current adapter position of the picked channel; moveChannel updates it after every move.
     */
    private var movedPosition = NO_MOVED_POSITION
    private var orderBeforeMove: List<ChannelItem> = emptyList()
    /**
     * Numbers are kept apart from the order copy because moveChannel rewrites channelNumber on the
     * same channel objects that the copy holds.
     */
    private var numbersBeforeMove: Map<ChannelItem, Int?> = emptyMap()
    /**
     * Starts true, so restoring before anything was picked changes nothing.
     */
    private var isOrderSaved = true

    /**
     * Selection and focus start on the first card so the remote can act at once.
     */
    init {
        setSelectedPosition(0)
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                if (reorderMode) {
                    saveChannelOrder()
                    setReorderMode(false)
                } else {
                    setReorderMode(true)
                }
            }
        }
        // position >= 0 drops a callback that carries no selection, and position == movedPosition
        // means the picked channel is already there.
        setOnChildSelectedListener { _, _, position, _ ->
            if (reorderMode && position != movedPosition && position >= 0) {
                // Posted, so the list changes after the selection event instead of during it.
                post { moveChannel(position) }
            }
        }
    }

    override val holderType: Int
        get() = TYPE_REORDER

    fun setReorderMode(enabled: Boolean) {
        val channels = channelList ?: return
        if (enabled) {
            movedPosition = selectedPosition
            orderBeforeMove = ArrayList(channels)
            numbersBeforeMove = channels.associateWith { it.channelNumber }
            isOrderSaved = false
        } else {
            movedPosition = NO_MOVED_POSITION
        }
        reorderMode = enabled
        findViewHolderForAdapterPosition(selectedPosition)?.itemView?.isSelected = enabled
    }

    /**
     * Moves the picked channel to the place of the channel with the typed number.
     */
    fun onNumberEvent(number: String) {
        val channels = channelList ?: return
        val typed = number.toIntOrNull() ?: return
        val target = channels.indexOfFirst { it.channelNumber == typed }
        if (!reorderMode || target < 0) return
        moveChannel(target)
        // The selection then lands on target, which now equals movedPosition, so the selection
        // listener does not move the channel again.
        setSelectedPosition(target)
    }

    fun restoreChannelOrderIfNotSaved() {
        val channels = channelList ?: return
        if (isOrderSaved) return
        channels.clear()
        channels.addAll(orderBeforeMove)
        for ((channel, channelNumber) in numbersBeforeMove) channel.channelNumber = channelNumber
        isOrderSaved = true
        adapter?.notifyDataSetChanged()
    }

    /**
     * The channels between the old and the new place keep their set of numbers; the picked channel
     * takes the number of the place it moves to, and the others shift by one.
     */
    private fun moveChannel(newPosition: Int) {
        val channels = channelList ?: return
        val oldPosition = movedPosition
        if (oldPosition < 0 || oldPosition >= channels.size || newPosition >= channels.size) return
        val from = minOf(oldPosition, newPosition)
        val to = maxOf(oldPosition, newPosition)
        // Example: channels A, B, C at positions 2..4 with numbers 5, 6, 7; moving A from 2 to 4
        // gives B, C, A, and handing out 5, 6, 7 by position leaves B with 5, C with 6 and A with
        // 7.
        val numbers = (from..to).map { channels[it].channelNumber }
        channels.add(newPosition, channels.removeAt(oldPosition))
        (from..to).forEachIndexed { index, position -> channels[position].channelNumber = numbers[index] }
        movedPosition = newPosition
        adapter?.notifyItemRangeChanged(from, to - from + 1)
    }

    private fun saveChannelOrder() {
        isOrderSaved = true
        ChannelController.sortChannelList()
        SettingsHelper.saveSettingsOnServer()
        ChannelController.onChannelsDataChanged()
    }
}
