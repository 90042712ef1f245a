/*
 * Wraps one ChannelItem as the payload of an event object.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.model.ChannelItem

class UnlockChannelEvent(val channel: ChannelItem)
