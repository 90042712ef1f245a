/*
 * Response wrapper pairing a status code with the subcategory list from the data key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class SubcategoriesResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val data: List<SubcategoryResponse>
)
