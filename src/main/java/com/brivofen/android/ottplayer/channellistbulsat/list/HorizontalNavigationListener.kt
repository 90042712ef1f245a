/*
 * Callback for left and right navigation events from the channel list.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

interface HorizontalNavigationListener {
    fun onLeft()
    fun onRight()
}
