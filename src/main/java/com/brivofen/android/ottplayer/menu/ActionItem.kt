/*
 * Sealed set of menu actions: play or reminder for an EPG entry, search by title, and a favorites
 * action that carries no data.
 */
package com.brivofen.android.ottplayer.menu

import com.brivofen.android.ottplayer.backend.rest.model.EPG

sealed class ActionItem {
    data class PlayItem(val epg: EPG, val fromFavoriteChannel: Boolean = false) : ActionItem()
    data class SearchItem(val epgTitle: String) : ActionItem()
    object FavoriteItem : ActionItem()
    data class ReminderItem(val epg: EPG) : ActionItem()
}
