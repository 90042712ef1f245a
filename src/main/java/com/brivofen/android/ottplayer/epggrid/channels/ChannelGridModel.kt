/*
 * Pairs a channel item with its nullable display number.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelGridModel(val channelNumber: Int?, val channel: ChannelItem)
