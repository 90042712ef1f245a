/*
 * Shows a channel list for one settings entry: favorites, visible channels or locked channels.
 * Before the base view is built, the preference key is mapped to a ChannelSelectionType. That type
 * then picks the message text, the channel list, the extra action rows and how a click is handled.
 * Clicks are applied through SettingsListViewModel.updateChannel. In locked mode, a channel whose
 * lock is on first needs a PIN confirmed through ChannelPasswordDialogFragment. The extra rows
 * navigate through the shared SettingsNavigationViewModel.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsNavigationEvent
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.AdditionalListActionModel
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSelectionType
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSettingPreference
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ListAction
import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelListSettingFragment :
        AbstractListPreferenceFragment<ChannelSettingPreference>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This must run before super, because super calls updateMessage and createAdapter, and
        // both read typedPreference.type.
        initPreference()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun updateMessage(messageView: TextView) {
        // A generated message is shown only when the preference has no dialog message of its own
        if (typedPreference.dialogMessage.isNullOrEmpty()) {
            // If no message is produced (null), the message view is left unchanged.
            viewModel.makeChannelListMessage(typedPreference.type)
                    ?.let {
                        messageView.apply {
                            visibility = View.VISIBLE
                            setText(it, TextView.BufferType.SPANNABLE)
                        }
                    }
        }
    }

    private fun initPreference() {
        // The key is compared with string resources. The hidden-channels key maps to Visible, and
        // any other key gives Undefined, which also gets no extra action rows.
        typedPreference.type = when (preference.key) {
            getString(R.string.key_main_item_preference_favorites) ->
                ChannelSelectionType.Favorites
            getString(R.string.key_main_item_preference_hidden_channels) ->
                ChannelSelectionType.Visible
            getString(R.string.key_main_item_preference_locked_channels) ->
                ChannelSelectionType.Locked
            else -> ChannelSelectionType.Undefined
        }
    }

    /**
     * The adapter receives the type, that type's channel list and its extra action rows.
     * initSelectionCallback hands a channel to setSelectionByObservedType for this type, and
     * onItemClickedCallback decides how a click is applied.
     */
    override fun createAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder> =
            com.brivofen.android.ottplayer.leanback.launcher.settings.preference.ChannelsSettingAdapter(
                typedPreference.type,
                viewModel.getChannelList(typedPreference.type),
                getAdditionalActions(typedPreference.type),
                initSelectionCallback = { channel ->
                    viewModel.setSelectionByObservedType(typedPreference.type, channel)
                },
                onItemClickedCallback = { channel, position ->
                    if (typedPreference.type == ChannelSelectionType.Locked) {
                        // For example, in Locked mode a channel with lockEnabled true opens the
                        // PIN dialog, while one with lockEnabled false is updated at once.
                        if (channel.lockEnabled) {
                            requestPinToUnlock(channel, position)
                        } else {
                            viewModel.updateChannel(channel, typedPreference.type)
                        }
                    } else {
                        // Every type other than Locked applies the click directly, with no
                        // confirmation.
                        viewModel.updateChannel(channel, typedPreference.type)
                    }
                }
            ).also {
                adapter = it
            }

    /**
     * position is kept so that only the clicked row is redrawn after a correct PIN.
     */
    private fun requestPinToUnlock(channel: ChannelItem, position: Int) =
            ChannelPasswordDialogFragment.newInstance(channel)
                    .also {
                        // The dialog cannot be dismissed, so it closes only through the password
                        // check.
                        it.isCancelable = false
                        it.setOnPasswordCheckListener { success ->
                            if (success) {
                                // A failed check changes nothing. If the view was destroyed in the
                                // meantime, adapter is null and no row is refreshed.
                                viewModel.updateChannel(channel, typedPreference.type)
                                adapter?.notifyItemChanged(position)
                            }
                        }
                        it.show(
                            requireActivity().supportFragmentManager,
                            ""
                        )
                    }

    /**
     * Builds the action rows for the list. Favorites gets one reorder row, Locked gets a time-lock
     * row and a PIN-change row, and every other type gets none.
     */
    private fun getAdditionalActions(type: ChannelSelectionType): List<AdditionalListActionModel> =
            when (type) {
                // The reorder row is enabled only while hasFavoritesChannels is true.
                ChannelSelectionType.Favorites -> listOf(
                    AdditionalListActionModel(
                        ListAction.ReOrderFavorites,
                        getString(R.string.favorites_item_reorder),
                        isEnabledCallback = { viewModel.hasFavoritesChannels() },
                        action = {
                            navigationViewModel.openView(
                                SettingsNavigationEvent.ReorderFavorites,
                                this
                            )
                        }
                    )
                )
                // Each action passes this fragment as the source when opening the next settings
                // view.
                ChannelSelectionType.Locked -> listOf(
                    AdditionalListActionModel(
                        ListAction.UnlockPeriod,
                        getString(R.string.lock_item_time_lock_title),
                        action = {
                            navigationViewModel.openView(
                                SettingsNavigationEvent.TimeLock,
                                this
                            )
                        }
                    ),
                    AdditionalListActionModel(
                        ListAction.ChangePin,
                        getString(R.string.lock_item_pin_change),
                        action = {
                            navigationViewModel.openView(SettingsNavigationEvent.PinChange, this)
                        }
                    )
                )
                else -> emptyList()
            }
}
