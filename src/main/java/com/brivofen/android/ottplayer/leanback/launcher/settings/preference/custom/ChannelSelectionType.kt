/*
 * Enumerates channel selection kinds; Undefined is the value a channel preference starts with.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

enum class ChannelSelectionType {
    Undefined,
    Visible,
    Locked,
    Favorites,
    ReorderFavorites
}
