/*
 * Holds one channel's programmes, the view start time, and the lock and access state for a guide
 * row.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.model.ChannelItem

class EpgModel(
    val epgItem: MutableList<EPG>,
    var startTime: Long,
    val chanId: String,
    var isLocked: () -> Boolean,
    var access: Int,
    val channel: ChannelItem
) {
    /**
     * This is the lock state at construction, and the row holder overwrites it on bind and on
     * unlock.
     */
    var gridVisibleIsLocked = isLocked.invoke()
}
