/*
 * Holds a text fragment with its type, decoded by Gson from JSON.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

data class Title(
    @SerializedName("type") val type: String,
    @SerializedName("text") val text: String
)
