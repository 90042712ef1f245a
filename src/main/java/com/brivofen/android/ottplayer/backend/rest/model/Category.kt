/*
 * Gson fills these fields from the JSON key named in each @SerializedName. A missing key keeps its
 * default, so subcategories stays null when it is absent.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

/** An EPG or VOD category with its subcategories, as the categories endpoints send it. */
open class Category {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    open val name: String = ""

    @SerializedName("position")
    var position: Int = 0

    @SerializedName("subcategories")
    var subcategories: List<Subcategory>? = null
}
