/*
 * Holds one context menu row: its action, icon resource and title.
 */
package com.brivofen.android.ottplayer.menu

data class ContextMenuItem(
    val action: ContextMenuAction,
    val icon: Int,
    val title: String
)
