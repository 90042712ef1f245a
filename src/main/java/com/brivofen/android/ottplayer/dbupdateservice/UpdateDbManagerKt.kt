/*
 * Preference key for the last recommended update, and a six-hour span in milliseconds.
 */
package com.brivofen.android.ottplayer.dbupdateservice

const val LAST_RECOMMENDED_UPDATE_TIMESTAMP = "last_recommended_update_timestamp"

private const val SIX_HOURS_MILLIS: Int = 60*60*6*1000
