package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.ChannelSettings

const val NOTIFS_COUNT_LOADER_ID = 2
const val UNREAD_NOTIFICATIONS_COUNT = "unreadNotificationsCount"

/**
 * 15 seconds of offset for EPG updates.
 */
private const val EPG_UPDATE_OFFSET_IN_SEC = 15L

const val PACKAGE_SKYWORTH_FRONT_PANEL_LEDS_SERVICE =
    "com.skyworthdigital.bulsatcom.frontpanelledsservice"
const val ACTION_SKYWORTH_BIND_FRONT_PANEL_LEDS_SERVICE =
    "bulsatcom.intent.action.BIND_SERVICE"

//Copies the channel with its settings and image overrides; null when there is no channel info
private fun ChannelItem.copy(): ChannelItem? {
    // Settings are rebuilt from the current values, so the copy keeps visibility, lock, timeshift,
    // number and favourite position.
    val settings = ChannelSettings(isVisible, isLocked, isTimeShiftAllowed, channelNumber, favoritePosition)
    return channelInfo?.let {
        ChannelItem(it, settings).apply {
            // URLs are put back as overrides so the copy shows the same images as the source even
            // if they differed from channelInfo.
            thumbnailUrlOverride = this@copy.thumbnailUrl
            coverUrlOverride = this@copy.coverUrl
            posterUrlOverride = this@copy.posterUrl
        }
    }
}
