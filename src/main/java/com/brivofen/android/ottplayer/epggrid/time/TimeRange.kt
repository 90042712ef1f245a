/*
 * Holds one slot start time for the EPG time row.
 */
package com.brivofen.android.ottplayer.epggrid.time

class TimeRange(val startTime: Long)
