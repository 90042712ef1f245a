/*
 * Models a link as a sealed hierarchy with a web variant and a media variant, both reading
 * link_type from JSON; callers choose which subclass to decode into.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

/**
 * Each subclass overrides linkType with its own annotated property so Gson can fill it, then
 * passes it to this constructor.
 */
sealed class Link(open val linkType: String) {
    data class Web(
        @SerializedName("link_type") override val linkType: String,
        @SerializedName("url") val url: String
    ) : Link(linkType)

    data class Media(
        @SerializedName("link_type") override val linkType: String,
        @SerializedName("name") val name: String,
        @SerializedName("kind") val kind: String,
        @SerializedName("url") val url: String,
        @SerializedName("size") val size: String
    ) : Link(linkType)
}
