package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

/**
 * Posted on EventBus when the channel list reaches (or leaves) its bottom, so the menu can move
 * its branding logo out of the way.
 */
class ChannelsBottomReached(val atBottom: Boolean)
