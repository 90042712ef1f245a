/*
 * A channel category's name and list position, as Gson reads them.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelCategory {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("position")
    var position: Int = 0
}
