/*
 * JSON record of a favorited programme, identified by channel id plus its start and stop times.
 */
package com.brivofen.android.ottplayer.model

import com.google.gson.annotations.SerializedName

data class EpgFavoriteInfo(
    @SerializedName("channelId")
    val channelId: String?,
    @SerializedName("start")
    val start: Long,
    @SerializedName("stop")
    val stop: Long,
    @SerializedName("timestamp")
    val timestamp: Long
)
