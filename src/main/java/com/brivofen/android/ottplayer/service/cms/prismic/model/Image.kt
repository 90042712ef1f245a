/*
 * Pairs an image URL with its Dimensions, as Gson decodes them from JSON.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

data class Image(
    @SerializedName("dimensions") val dimensions: Dimensions,
    @SerializedName("url") val url: String
)
