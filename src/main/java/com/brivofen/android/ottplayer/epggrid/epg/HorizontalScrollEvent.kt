/*
 * Sent to every guide row with a pixel delta, a start time and a day-jump flag.
 */
package com.brivofen.android.ottplayer.epggrid.epg

class HorizontalScrollEvent(val scrollPixels: Int,
                            val newStartTime: Long,
                            val isDayScroll: Boolean = false
)
