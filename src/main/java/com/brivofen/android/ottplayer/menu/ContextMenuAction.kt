/*
 * Enumerates the five actions a context menu can offer.
 */
package com.brivofen.android.ottplayer.menu

enum class ContextMenuAction {
    Play,
    Search,
    Reminder,
    Favorites,
    FavoritesAssets
}
