/*
 * Headers transition phase: start is true at begin, false at end.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

data class HeadersTransitionEvent (
    val start: Boolean,
    val withHeaders: Boolean
)
