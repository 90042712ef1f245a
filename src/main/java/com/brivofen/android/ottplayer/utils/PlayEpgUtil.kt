/*
 * Starts the playback screen or the main screen with explicit intents. playEpg passes the channel,
 * position, favourite flag and optional programme start as extras, and openMenu sends the menu
 * name as the intent action.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent
import com.brivofen.android.ottplayer.MainActivity
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity

fun playEpg(
    context: Context,
    chanId: String?,
    start: Long? = null,
    fromFavoriteChannel: Boolean = false,
    position: Long = 0
) {
    val intent = Intent(context, ChannelsActivity::class.java)
    // Together these flags reuse an existing ChannelsActivity on the stack and deliver the intent
    // to it instead of stacking a new one.
    intent.flags =
        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    intent.putExtra("CHANNEL_ID_KEY", chanId)
    intent.putExtra("CHANNEL_POSITION_KEY", position)
    intent.putExtra("FAVORITE_CHANNEL_ID_KEY", fromFavoriteChannel)
    // The start extra is left out entirely when null rather than written as a default.
    start?.let {
        intent.putExtra("CHANNEL_EPG_START_KEY", it)
    }
    context.startActivity(intent)
}

fun openMenu(context: Context, menu: String) {
    val intent = Intent(context, MainActivity::class.java)
    intent.action = menu
    intent.flags =
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    context.startActivity(intent)
}
