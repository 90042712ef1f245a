/*
 * Backs a list in which the user selects a channel with a click and then moves it by moving focus.
 * While a row is selected, each focus gain on another row swaps the two items, exchanges their
 * favoritePosition numbers and moves the selection along. getData returns the working list in its
 * current order.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.ChannelSettings

import java.util.Collections

private const val INVALID_ITEM_POSITION = -1

class ReorderChannelsAdapter(
    data: List<ChannelItem>,
    private val onActionFinishCallback: (() -> Unit)? = null
)
: RecyclerView.Adapter<ReorderChannelViewHolder>(), OnItemClickListener, OnItemFocusReceiveListener {

    /**
     * Items without channelInfo are dropped; each remaining one is rebuilt as a new ChannelItem
     * from its info and a new ChannelSettings.
     */
    private val reorderedList = data.mapNotNull {
        it.channelInfo?.let { info ->
            val settings = ChannelSettings(it.isVisible, it.lockEnabled, it.isTimeShiftAllowed,
                it.channelNumber, it.favoritePosition)
            ChannelItem(info, settings)
        }
    }.toMutableList()
    private var clickedItemPosition: Int = INVALID_ITEM_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReorderChannelViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return ReorderChannelViewHolder(itemView, this, this)
    }

    override fun getItemCount(): Int = reorderedList.size

    override fun onBindViewHolder(holder: ReorderChannelViewHolder, position: Int) {
        val item = reorderedList[position]

        holder.widget.isChecked = position == clickedItemPosition
        holder.channelNumber.text = item.favoritePosition.toString()
        holder.channelName.text = item.name
        ThumbnailLoadingHelper.loadLeftLogo(holder.channelLogo, item.images)
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder) {
        // A click toggles: with no selection it selects the clicked row, and with any selection it
        // clears it, whichever row was clicked.
        clickedItemPosition = if (clickedItemPosition == INVALID_ITEM_POSITION) {
            holder.bindingAdapterPosition
        } else {
            INVALID_ITEM_POSITION
        }
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    private fun swap(oldPosition: Int, newPosition: Int) {
        val lastPos = oldPosition == INVALID_ITEM_POSITION || oldPosition == newPosition
        // Skips when nothing is selected, when the position is unchanged, or when the target lies
        // outside the list, such as -1 for an unbound holder.
        val shouldSkip = lastPos || (newPosition < 0 || newPosition >= reorderedList.size)
        if (shouldSkip) {
            return
        }

        setTempPositions(oldPosition, newPosition)
        Collections.swap(reorderedList, oldPosition, newPosition)

        // Starts the refresh at the lower of the two rows: moving 4 to 3 and moving 3 to 4 both
        // give 3, so rows 3 and 4 redraw.
        val from = if (oldPosition >= newPosition) (oldPosition - 1) else oldPosition
        notifyItemRangeChanged(from, 2)
        // The selection follows the moved item to its new row.
        clickedItemPosition = newPosition
        onActionFinishCallback?.invoke()
    }

    private fun setTempPositions(oldPosition: Int, newPosition: Int) {
        val old = reorderedList[oldPosition]
        val new = reorderedList[newPosition]
        val buf = old.favoritePosition
        old.favoritePosition = new.favoritePosition
        new.favoritePosition = buf
    }

    override fun onFocusReceive(holder: ReorderChannelViewHolder) {
        // Posting defers the swap until the current focus dispatch has finished, so the list is
        // changed and notified outside that callback.
        holder.itemView.post {
            swap(clickedItemPosition, holder.bindingAdapterPosition)
        }
    }

    /**
     * The layout id doubles as the view type, and onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int): Int = R.layout.item_reorder_channel_favorites

    fun getData(): List<ChannelItem> = reorderedList
}
