/*
 * Ten-column grid of channel cards that draws from the channel list taken from ChannelController
 * when the view is built. Subclasses choose holderType, and each view holder uses it to decide
 * whether its card shows the channel's number, visibility or lock state. A card's logo and name
 * are always set. A card click is passed as the card view to channelSettingsCardListener, if one
 * is set. Nothing reloads the list, so later changes show only through the adapter's own notify
 * calls.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

abstract class AbstractChannelSettingsGridView(context: Context) : VerticalGridView(context) {
    var channelSettingsCardListener: ChannelSettingsCardListener? = null
    /**
     * Read once and may be null; the adapter then reports zero items.
     */
    val channelList = ChannelController.getChannelsList()
    protected var baseAdapter: ChannelSettingsAdapter? = null

    abstract val holderType: Int

    init {
        this.setNumColumns(NUM_COLUMNS)
        this.setItemSpacing(ITEM_SPACING)
        this.setVerticalSpacing(VERTICAL_SPACING)
        baseAdapter = ChannelSettingsAdapter()
        baseAdapter?.holderType

        adapter = baseAdapter
    }

    inner class ChannelSettingsAdapter : RecyclerView.Adapter<ChannelSettingsViewHolder>() {
        var holderType = this@AbstractChannelSettingsGridView.holderType

        /**
         * Binding is skipped while the list is null, which cannot happen for a real position
         * because getItemCount is then 0.
         */
        override fun onBindViewHolder(holder: ChannelSettingsViewHolder, position: Int) {
            channelList?.let {
                holder.update(it[position])
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ChannelSettingsViewHolder {
            // One new card per view holder; the listener receives the card, not the channel or its
            // position.
            val cardView = ChannelSettingsCardView(context)

            cardView.setOnClickListener {
                channelSettingsCardListener?.onClickChannelSettings(cardView)
            }

            return ChannelSettingsViewHolder(cardView).apply {
                type = holderType
            }
        }

        override fun getItemCount(): Int {
            // A null list gives a count of 0.
            return channelList?.size?:0;
        }
    }

    inner class ChannelSettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val cardView: ChannelSettingsCardView = view as ChannelSettingsCardView
        var type: Int = 0

        /**
         * Any type other than the three constants leaves the state part of the card untouched.
         */
        fun update(channelItem: ChannelItem) {
            when (type) {
                TYPE_REORDER -> cardView.setChannelNumber(channelItem.channelNumber.toString())
                // A missing visibility flag shows as visible, and a missing lock flag shows as
                // unlocked.
                TYPE_VISIBILITY -> cardView.setChannelVisibility(channelItem.isVisible ?: true)
                TYPE_LOCKED -> cardView.setChannelLockedState(channelItem.isLocked ?: false)
            }

            cardView.setChannelLogo(channelItem.images)
            cardView.setChannelName(channelItem.name)
        }

    }

    interface ChannelSettingsCardListener {
        fun onClickChannelSettings(view: View)
    }
}
