/*
 * Request body listing one paging ManyRequest per subcategory under the subcategories key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class SubcategoriesManyRequest(
    @SerializedName("subcategories")
    var subcategoriesData: List<ManyRequest> = ArrayList()
)
