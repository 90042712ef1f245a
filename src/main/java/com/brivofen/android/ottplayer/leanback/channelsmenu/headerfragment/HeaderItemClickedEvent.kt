/*
 * Event posted on header click, carrying the header's category string.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

class HeaderItemClickedEvent(val headerItemCategory: String)
