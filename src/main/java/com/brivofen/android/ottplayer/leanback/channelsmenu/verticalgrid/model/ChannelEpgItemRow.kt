/*
 * Holds one channel's display fields and a single EPG entry as a grid row, tagged EPG_ROW by
 * default for presenter selection.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images

class ChannelEpgItemRow(
    val channelId: String,
    val channelNumber: Int?,
    val channelLogo: Images?,
    val channelName: String?,
    val isCurrentPlaying: Boolean,
    val epgItm: EPG?,
    override val type: Type = Type.EPG_ROW,
) : Row(type)
