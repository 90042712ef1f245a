/*
 * Fetches content from the CMS over HTTP with Retrofit: init() loads the API's refs into config,
 * and searchDocumentsByType() then queries documents of one type at the master ref from that
 * config. Both calls are asynchronous, and each reports once to its CmsApiListener as
 * CmsResult.Success or CmsResult.Error. config is the state they share, so init() must have
 * succeeded before a search is made, or the search reports an error without sending a request. The
 * base URL is read once, when the instance is built.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.GsonBuilder
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.service.cms.base.CmsApiListener
import com.brivofen.android.ottplayer.service.cms.base.CmsResult
import com.brivofen.android.ottplayer.service.cms.prismic.api.PrismicApi
import com.brivofen.android.ottplayer.service.cms.prismic.api.SearchResultResponse
import com.brivofen.android.ottplayer.service.cms.prismic.model.PrismicConfig
import com.brivofen.android.ottplayer.service.cms.prismic.predicates.Predicate
import com.brivofen.android.ottplayer.service.cms.prismic.predicates.Predicates
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Prismic {

    /**
     * Stays null until init() gets a response with a body, and is set back to null when the init
     * request fails.
     */
    private var config: PrismicConfig? = null
    /**
     * Built while the instance is constructed, so a later change to the "cms_url" preference only
     * takes effect in a new Prismic.
     */
    private val api: PrismicApi = createRetrofit().create(PrismicApi::class.java)

    private fun createRetrofit(): Retrofit {
        val client = createOkHttpClient()

        // serializeNulls only changes how objects are written to JSON; parsing responses is
        // unaffected.
        val gson = GsonBuilder()
            .serializeNulls()
            .create()

        // Retrofit rejects a base URL whose path does not end in "/", which holds for BASE_URL and
        // must also hold for any "cms_url" value.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            // "cms_url" points the CMS at another host, such as this machine's stand-in
            .baseUrl(SharedPreferencesHelper.getAppPrefs().getString("cms_url", null) ?: BASE_URL)
            .build()
    }

    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .build()
    }

    /**
     * True once any init() call has stored a config.
     */
    fun isInitialized(): Boolean = config != null

    fun init(callback: CmsApiListener<PrismicConfig>) {
        api.getRefs().enqueue(object : Callback<PrismicConfig> {
            override fun onFailure(call: Call<PrismicConfig>, t: Throwable) {
                // Clearing config here makes isInitialized() false, so later searches are refused.
                config = null
                callback.onComplete(CmsResult.Error(t, "Prismic initialization failed."))
            }

            override fun onResponse(call: Call<PrismicConfig>?, response: Response<PrismicConfig>?) {
                if (response != null && response.isSuccessful) {
                    // A successful response with an empty body leaves config null, which leads to
                    // the error branch below.
                    config = response.body()
                }

                // When no config is available an error is reported instead.
                config?.let {
                    callback.onComplete(CmsResult.Success(it))
                } ?: callback.onComplete(CmsResult.Error(null, "Prismic initialization failed."))
            }
        })
    }

    fun searchDocumentsByType(type: String, callback: CmsApiListener<SearchResultResponse?>) {
        // Without a config from init() there is no ref to search with, so an error is reported.
        val ref = config?.getMasterRef()?.ref
            ?: return callback.onComplete(CmsResult.Error(null, "Prismic is not initialized."))
        // The filter passed as the q parameter is the predicate's query wrapped in brackets by
        // query().
        val filter = query(Predicates.at(DOCUMENT_TYPE_FILTER, type))
        api.searchDocumentsByType(ref, filter).enqueue(object : Callback<SearchResultResponse> {
            override fun onFailure(call: Call<SearchResultResponse>, t: Throwable) {
                callback.onComplete(CmsResult.Error(t))
            }

            override fun onResponse(call: Call<SearchResultResponse>?, response: Response<SearchResultResponse>?) {
                val res = if (response != null && response.isSuccessful) {
                    // The body can be null even on success, which is why the listener takes
                    // SearchResultResponse?.
                    CmsResult.Success(response.body())
                } else {
                    // The message carries the request URL and the HTTP status, for example 404;
                    // with no response the status reads "null".
                    CmsResult.Error(null, "API request ${call?.request()?.url()} failed: ${response?.code()}")
                }

                callback.onComplete(res)
            }
        })
    }

    // Wraps the concatenated predicate queries in brackets, or returns an empty string when none are given
    private fun query(vararg predicates: Predicate) = if (predicates.isNotEmpty()) {
        // Two predicates whose queries are a and b give "[ab]", with no separator between them.
        predicates.joinToString(separator = "", prefix = "[", postfix = "]") {
            it.buildQuery()
        }
    } else {
        ""
    }
}
