/*
 * As a data class, entries with equal channel, start, stop and timestamp compare equal.
 */
package com.brivofen.android.ottplayer.databasemodule.model

data class EpgFavoriteInfoDbModel(val channelId: String?, val start: Long, val stop: Long, val timestamp: Long)
