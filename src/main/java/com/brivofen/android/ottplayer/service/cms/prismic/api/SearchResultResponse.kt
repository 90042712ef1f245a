/*
 * Gson model of one page of search results: the paging counters and the documents on that page.
 * Gson fills the fields by reflection, so a missing key leaves an Int at 0 and the list null.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.api

import com.google.gson.annotations.SerializedName
import com.brivofen.android.ottplayer.service.cms.prismic.model.Document

data class SearchResultResponse(
    @SerializedName("page")
    val page: Int,

    @SerializedName("resultsPerPage")
    val resultsPerPage: Int,

    @SerializedName("resultsSize")
    val resultsSize: Int,

    @SerializedName("totalResults")
    val totalResults: Int,

    @SerializedName("totalPages")
    val totalPages: Int,

    @SerializedName("results")
    val results: List<Document>
)
