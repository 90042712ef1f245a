/*
 * Base grid row whose Type tag decides which presenter renders it.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

open class Row(open val type: Type) {
    enum class Type {
        DATE_ROW,
        CHANNEL_ROW,
        EMPTY_ROW,
        EPG_ROW
    }
}
