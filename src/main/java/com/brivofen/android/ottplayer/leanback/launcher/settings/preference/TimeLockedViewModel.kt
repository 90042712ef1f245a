/*
 * Maps the channel unlock period kept in ChannelController to display titles and back, so a
 * settings list can offer a fixed set of periods. Choosing a period writes it into
 * ChannelController and then saves settings on the server. Unlocking first posts an
 * UnlockChannelEvent if the last played channel is locked, then unlocks every channel and shows a
 * toast.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.app.Application
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.utils.ToastUtil
import org.greenrobot.eventbus.EventBus

class TimeLockedViewModel(private val appContext: Application) : ViewModel() {

    // Titles paired with unlock periods in milliseconds
    private val lockTimeValues = listOf(
        Pair(
            appContext.getString(R.string.item_timelock_always_title),
            1000L
        ),
        Pair(
            appContext.getString(R.string.five_min),
            300000L
        ),
        Pair(
            appContext.getString(R.string.ten_min),
            600000L
        ),
        Pair(
            appContext.getString(R.string.twenty_min),
            1200000L
        ),
        Pair(
            appContext.getString(R.string.thirty_min),
            1800000L
        ),
        Pair(
            appContext.getString(R.string.sixty_min),
            3600000L
        ),
        Pair(
            appContext.getString(R.string.settings_unlock_until_restart),
            86400000L
        )
    )




    /**
     * Returns the title of the first pair whose period equals the current one, or an empty string
     * when the current period matches none of the listed values.
     */
    fun getCurrentLockTimeTitle(): String {
        return lockTimeValues.find {
            it.second == ChannelController.unlockChannelPeriod
        }?.first ?: ""
    }

    fun getCurrentLockedTimeValue(): Long = ChannelController.unlockChannelPeriod

    /**
     * Titles and values are built from the same list, so index i in both arrays names the same
     * choice.
     */
    fun getLockedTimeTitles(): Array<String> =
        lockTimeValues.map { it.first }.toTypedArray()

    /**
     * Periods are turned into strings, e.g. 300000L becomes "300000", in the same order as the
     * titles.
     */
    fun getLockedTimeValues(): Array<String> =
        lockTimeValues.map { it.second.toString() }.toTypedArray()

    /**
     * ChannelController is updated before the server save runs.
     */
    fun updateChannelLockTime(lockTime: Long) {
        ChannelController.unlockChannelPeriod = lockTime
        SettingsHelper.saveSettingsOnServer()
    }

    fun unlockChannels() {
        val currentChannel = ChannelController.getChannelByIndex(ChannelController.lastPlayedChannelIndex)
        // The check runs before unlockAllChannels, so it sees the channel's locked state as it was
        // before this call; a null isLocked counts as unlocked.
        if (currentChannel.isLocked == true) {
            EventBus.getDefault().post(UnlockChannelEvent(currentChannel))
        }
        ChannelController.unlockAllChannels()

        ToastUtil.showStyledToastMessage(
            appContext,
            appContext.getString(R.string.unlock_all_channels_success)
        )
    }
}
