/*
 * Picks the EPG status label drawable in a fixed order: now playing first, then recorded once
 * server time passes the end, then live, and otherwise next, which is also used for a null epg.
 */
@file:JvmName("LiveStatusDrawableUtilKt")

package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.drawable.Drawable
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

fun getLiveStatusDrawable(epg: EPG?, context: Context, isCurrentPlaying: Boolean): Drawable? {
    var img = R.drawable.ic_label_next

    if (epg != null) {
        // stop is in seconds, so it is scaled to millis for comparison with server time.
        val epgEndTime: Long = epg.stop * 1000 // millis
        img = if (isCurrentPlaying) {
            R.drawable.ic_label_now_playing
        } else if (epgEndTime < ServerTimeHelper.getCurrentTime()) {
            R.drawable.ic_label_recorded
        } else if (epg.isCurrent) {
            R.drawable.ic_label_live
        } else  {
            img // next
        }
    }

    return context.getDrawable(img)
}
