/*
 * One channel entry for a request body: the channel id, serialized as id, plus an integer offset.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPostModel(@field:SerializedName(value = "id") val channelId: String,
                       @field:SerializedName("offset") val offset: Int)
