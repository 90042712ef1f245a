/*
 * Returns true for a locked channel only when isLocked is exactly true; a null flag reads as
 * unlocked.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.model.ChannelItem

private class ChannelLockedCheckAlt(private val channel: ChannelItem): () -> Boolean {

    override fun invoke() = (channel.isLocked ?: false)
}
