/*
 * Describes one content ref from JSON; the key isMasterRef maps to isMaster, which PrismicConfig
 * uses to find the master ref.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

data class Ref(
    @SerializedName("id") val id: String,
    @SerializedName("ref") val ref: String,
    @SerializedName("label") val label: String,
    @SerializedName("isMasterRef") val isMaster: Boolean,
)
