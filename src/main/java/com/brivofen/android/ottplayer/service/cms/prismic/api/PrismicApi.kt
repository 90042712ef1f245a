/*
 * Retrofit endpoints relative to the base URL: one fetches the API's refs as PrismicConfig, and
 * the other searches the documents at a ref.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.api

import com.brivofen.android.ottplayer.service.cms.prismic.model.PrismicConfig
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PrismicApi {

    @GET("api/v2")
    fun getRefs(): Call<PrismicConfig>

    /**
     * The parameter named type receives the whole bracketed query string that Prismic builds, not
     * just a type name.
     */
    @GET("api/v2/documents/search")
    fun searchDocumentsByType(
        @Query("ref") ref: String,
        @Query("q") type: String
    ): Call<SearchResultResponse>
}
