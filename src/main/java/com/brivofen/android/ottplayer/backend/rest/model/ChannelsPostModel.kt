/*
 * Gson request body that wraps the channel entries under the channels key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelsPostModel(@field:SerializedName("channels") val channels: List<ChannelPostModel>)
