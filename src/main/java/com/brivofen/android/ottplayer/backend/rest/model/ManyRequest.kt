/*
 * Gson request body for paging: count items starting at offset, with id defaulting to -1.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class ManyRequest(
    @SerializedName("count")
    val count: Int = 20,
    @SerializedName("offset")
    val offset: Int = 0,
    @SerializedName("id")
    val id: Int = -1
)
