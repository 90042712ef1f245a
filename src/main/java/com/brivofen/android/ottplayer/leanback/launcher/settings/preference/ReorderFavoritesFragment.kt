/*
 * Shows the channel list in a reorderable grid so the user can arrange favorites, and saves the
 * new order when the screen's view is torn down. onCreate obtains the view model, and onCreateView
 * wraps the standard preference view in a custom layout with a grid and an optional message.
 * initChannelList stores the adapter in a field. onDestroyView reads the adapter's items back and
 * pushes them through ChannelController before saving.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSelectionType
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.ChannelSettings
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem

/**
 * Fragment for displaying favorites items for reorder
 */
class ReorderFavoritesFragment : LeanbackPreferenceFragmentCompat() {
    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), so it supplies both the grid's
     * channel list and the message text.
     */
    private lateinit var viewModel: SettingsListViewModel
    /**
     * Set only by initChannelList and read in onDestroyView; if the grid is missing from the
     * layout, that read throws because the lateinit property was never set.
     */
    private lateinit var adapter: ReorderChannelsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = LauncherViewModelFactory(requireActivity().application)
        viewModel = ViewModelProvider(this, factory).get(SettingsListViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // If super returns no view, null is returned. Otherwise the standard view is nested inside
        // main_frame of the custom layout, and that outer layout becomes the fragment's view.
        return view?.run {
            val inflatedView = LayoutInflater.from(context)
                .inflate(R.layout.reorder_channel_list_screen, container, false)
            inflatedView.findViewById<ViewGroup>(R.id.main_frame).addView(view)

            inflatedView.findViewById<VerticalGridView>(R.id.channel_list)?.apply {
                initChannelList(this)
            }

            inflatedView.findViewById<TextView>(R.id.message)?.apply {
                updateMessage(this)
            }

            inflatedView
        }
    }

    /**
     * The message starts hidden and is shown only when the view model returns a non-null text,
     * which is set as spannable so any spans it carries are kept.
     */
    private fun updateMessage(textView: TextView) = textView.apply {
        visibility = View.GONE

        viewModel.makeChannelListMessage(ChannelSelectionType.ReorderFavorites)?.let {
            visibility = View.VISIBLE
            setText(it, TextView.BufferType.SPANNABLE)
        }
    }

    private fun initChannelList(channelListView: VerticalGridView) = channelListView.run {
        windowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE

        // Inside run, a bare adapter would resolve to the grid's own property, so the fragment
        // field is qualified here and the grid's adapter is assigned on the next line.
        this@ReorderFavoritesFragment.adapter = createAdapter()
        this.adapter = this@ReorderFavoritesFragment.adapter
        requestFocus()
    }

    private fun createAdapter(): ReorderChannelsAdapter {
        val channels = viewModel.getChannelList(ChannelSelectionType.ReorderFavorites)
        return ReorderChannelsAdapter(channels)
    }

    /**
     * Each item's current order and flags (visible, locked, time shift, number, favorite position)
     * are copied into a ChannelSettings and passed to ChannelController. The list is then sorted,
     * saved and announced in that order, all before super tears the view down.
     */
    override fun onDestroyView() {
        val channels: ArrayList<Channel> = ChannelController.channelsList.mapNotNullTo(ArrayList()) { it.channelInfo }
        val items: List<ChannelItem> = adapter.getData()
        val newItems: ArrayList<DeviceSettingsChannelItem> = items.mapTo(ArrayList()) {
            DeviceSettingsChannelItem(
                DeviceSettingsChannel.getDeviceSettingsChannelFromChannel(it, true),
                ChannelSettings(
                    it.isVisible,
                    it.lockEnabled,
                    it.isTimeShiftAllowed,
                    it.channelNumber,
                    it.favoritePosition
                )
            )
        }

        ChannelController.updateChannelSettings(
            channels,
            null,
            newItems
        )
        ChannelController.sortChannelList()
        viewModel.saveSettings()
        viewModel.onChannelsDataChanged()
        super.onDestroyView()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.reorder_channels)
    }
}
