/*
 * Formats an epoch time in milliseconds with the given pattern, the Bulgarian locale and the time
 * zone id from TimeUtil, building a new formatter on each call.
 */
package com.brivofen.android.ottplayer.utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    fun formatDate(time: Long, pattern: String): String {
        val format = SimpleDateFormat(pattern, Locale("bg", "BG"))
        format.timeZone = TimeZone.getTimeZone(TimeUtil.getCurrentTimeZone())
        return format.format(time)
    }
}
