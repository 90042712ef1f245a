/*
 * One subcategory as Gson reads it; minorCategory comes from the snake_case minor_category JSON
 * key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class SubcategoryResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("minor_category")
    val minorCategory: String
)
