/*
 * Shows a settings list in a RecyclerView, with the extra action rows first and the channel rows
 * after them. Each row's view type is its layout resource id, so the same number picks the layout
 * to inflate and the holder to build. Both holder types report clicks back through this adapter's
 * onItemClick. A channel click calls onItemClickedCallback, then rebinds that row and every action
 * row that has an isEnabledCallback, so check marks and enabled states are read again.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.AdditionalListActionModel
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSelectionType
import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelsSettingAdapter(
        private val dataTypeSelection: ChannelSelectionType,
        private val data: List<ChannelItem>,
        private val additionalActions: List<AdditionalListActionModel> = emptyList(),
        private val initSelectionCallback: (ChannelItem) -> Boolean,
        private val onItemClickedCallback: (ChannelItem, Int) -> Unit,
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener {
    /**
     * The view type is a layout id from getItemViewType, so it is inflated directly; any other id
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            // All three channel picker layouts use the same ChannelPickerViewHolder.
            R.layout.item_channel_picker_favorites -> ChannelPickerViewHolder(view, this)
            R.layout.item_channel_picker_hide -> ChannelPickerViewHolder(view, this)
            R.layout.item_channel_picker_locked -> ChannelPickerViewHolder(view, this)
            R.layout.item_main_preference -> CustomListActionViewHolder(view, this)
            else -> throw IllegalArgumentException("not handled layout")
        }
    }

    /**
     * With 2 actions and 5 channels, positions 0 and 1 are action rows and positions 2 to 6 are
     * channel rows. Any selection type other than Locked or Visible gets the favorites layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < additionalActions.size) {
            R.layout.item_main_preference
        } else when (dataTypeSelection) {
            ChannelSelectionType.Locked -> R.layout.item_channel_picker_locked
            ChannelSelectionType.Visible -> R.layout.item_channel_picker_hide
            else -> R.layout.item_channel_picker_favorites
        }
    }

    override fun getItemCount(): Int {
        return data.size + additionalActions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChannelPickerViewHolder -> {
                // Subtracts the number of action rows to get a data index; with 2 actions,
                // position 3 binds data[1].
                updateChannelPickerView(position - additionalActions.size, holder)
            }

            is CustomListActionViewHolder -> {
                holder.bind(additionalActions[position])
            }

            else -> {
                throw IllegalArgumentException("not handled viewHolder")
            }
        }
    }

    private fun updateChannelPickerView(position: Int, holder: ChannelPickerViewHolder) {
        val channel = data[position]
        // The adapter keeps no selection state; it asks the callback on every bind, so
        // notifyItemChanged is what shows a changed selection.
        holder.widget.isChecked = initSelectionCallback(channel)
        holder.channelNumber.text = channel.channelNumber.toString()
        holder.channelName.text = channel.name
        ThumbnailLoadingHelper.loadLeftLogo(holder.channelLogo, channel.images)
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder) {
        if (holder is CustomListActionViewHolder) {
            additionalActions[holder.bindingAdapterPosition].apply {
                action(this.key)
            }
        } else {
            // The data index comes from subtracting the action count, but the callback gets the
            // adapter position: with 2 actions, position 4 passes data[2] and 4.
            val data = data[holder.bindingAdapterPosition - additionalActions.size]
            onItemClickedCallback(data, holder.bindingAdapterPosition)
            // Rebinds the clicked row so initSelectionCallback is asked again for its checked
            // state.
            notifyItemChanged(holder.bindingAdapterPosition)
            // Actions with an enabled callback may change state after a channel selection
            additionalActions.forEachIndexed { index, additionalListActionModel ->
                if (additionalListActionModel.isEnabledCallback != null) {
                    this.notifyItemChanged(index)
                }
            }
        }
    }

}
