/*
 * Leanback row holding one optional EPG, which CustomDetailsDescPresenter reads when binding.
 */
package com.brivofen.android.ottplayer.channellistbulsat.epginfo

import androidx.leanback.widget.Row
import com.brivofen.android.ottplayer.backend.rest.model.EPG

class DetailsRow(var epg: EPG? = null) : Row()
