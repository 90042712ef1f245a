package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model of an image's size in pixels.
 */
data class Dimensions(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int
)
