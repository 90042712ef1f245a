/*
 * A grid of channels where a click toggles password protection on the selected channel. Unlocking
 * needs a valid password entered in a dialog that cannot be cancelled, while locking happens at
 * once. Each toggle flips the channel's isLocked flag, saves all settings to the server and
 * redraws that row.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.model.ChannelItem

//locked = password protected channels
class LockedGridView(context: Context): AbstractChannelSettingsGridView(context) {

    init {
        setSelectedPosition(0)
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                // With no list or no item, the state reads as unlocked, so the toggle path runs
                // with a null channel and still saves and refreshes.
                val selectedChannel = channelList?.get(selectedPosition)
                val currentLockedState = selectedChannel?.isLocked ?: false
                if (currentLockedState) {
                    val isLockedPasswordDialog = ChannelPasswordDialogFragment.newInstance(selectedChannel)
                    isLockedPasswordDialog.setCancelable(false)
                    isLockedPasswordDialog.setOnPasswordCheckListener { isPasswordValid ->
                        if (isPasswordValid) {
                            updateLockedState(selectedChannel, currentLockedState)
                        }
                    }
                    // The view's context must be a FragmentActivity for the dialog to be shown.
                    val fm = (context as FragmentActivity).supportFragmentManager
                    isLockedPasswordDialog.show(fm, "")
                } else {
                    updateLockedState(selectedChannel, currentLockedState)
                }

            }

        }
    }

    private fun updateLockedState(channelItem: ChannelItem?, currentLockedState: Boolean) {
        channelItem?.isLocked = !currentLockedState
        SettingsHelper.saveSettingsOnServer()
        adapter?.notifyItemChanged(selectedPosition)
    }

    override val holderType: Int
        get() = 3
}
