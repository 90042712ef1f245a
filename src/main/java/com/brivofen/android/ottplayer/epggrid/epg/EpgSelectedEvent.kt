/*
 * Tells the subscribed rows and adapters which row and programme are selected, and whether the
 * grid has focus.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class EpgSelectedEvent(val selectedItem: EpgModel, val epg: EPG, val hasFocus: Boolean) {

    val channelId
        get() = epg.chan_id ?: ""

    /**
     * This throws if the programme's start is null.
     */
    val startTime
        get() = epg.start!!
}
