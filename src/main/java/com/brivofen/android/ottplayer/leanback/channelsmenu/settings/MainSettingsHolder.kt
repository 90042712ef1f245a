/*
 * Data for one main settings card: title, icon resource, card id and grid position.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

class MainSettingsHolder(
        val title: String,
        val iconId: Int,
        val cardId: Int,
        val gridRowPosition: Int,
        val gridColumnPosition: Int
) {
}
