/*
 * Fetches programme-guide (EPG) and video-on-demand data through the supplied IApi, which returns
 * Retrofit calls; every method enqueues its call asynchronously rather than blocking. Each result
 * comes back through a ProxyCallback that wraps an anonymous WrapperCallback, and that wrapper
 * relays it to the caller's callback. Only getEPG reshapes the data, turning raw entries into
 * EPGItem objects and sorting them. The service keeps no state of its own, so the IApi must be
 * passed with every call, and search hands back a handle that can abort its request.
 */
package com.brivofen.android.ottplayer.backend.rest.service

import com.brivofen.android.ottplayer.backend.rest.api.IApi
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.ChannelPostModel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse
import com.brivofen.android.ottplayer.backend.rest.model.ManyRequest
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesManyRequest
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesResponse
import com.brivofen.android.ottplayer.backend.rest.model.VodCategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.model.EPGItem

import java.util.Collections

import retrofit2.Call

/**
 * Holds no fields, so one instance can serve any number of concurrent requests and any IApi the
 * caller passes in.
 */
class EPGService : ARestService() {

    /**
     * Asks iApi.getEPG for the channel id with the flag set to true, then builds the list the
     * caller receives from the response.
     */
    fun getEPG(id: String?, callback: ARestService.WrapperCallback<List<EPGItem>>, iApi: IApi) {
        val call = iApi.getEPG(id, true)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew) {
                val epgs = ArrayList<EPGItem>()
                for (rawGEpg in response.epgs) {
                    // Makes one EPGItem per raw entry, keeping server order until the sort below.
                    epgs.add(EPGItem(rawGEpg))
                }
                // newest programmes first
                Collections.sort(epgs, Collections.reverseOrder(Comparator { lhs, rhs -> lhs.getStart().compareTo(rhs.getStart()) }))
                // By this point the list is in descending start order: entries starting at 100,
                // 300 and 200 arrive as 300, 200, 100.
                callback.success(epgs)
            }

            override fun failure(call: Call<EPGResponseNew>, t: Throwable) {

            }
        }))
    }

    /**
     * Puts every requested channel into a single request body, and all channels share the same
     * offset.
     */
    fun getDayEpgs(channels: List<String?>, offset: Int, callback: ARestService.WrapperCallback<EPGResponseNew>, iApi: IApi, useDefaultErrorHandling: Boolean) {
        val channelPostModels = ArrayList<ChannelPostModel>()
        for (channel in channels) {
            // The !! throws NullPointerException on the calling thread for any null channel,
            // before any request is made; for ["a", "b"] with offset 1 two models are built, each
            // with offset 1.
            channelPostModels.add(ChannelPostModel(channel!!, offset))
        }
        // One call covers all channels, so the caller gets a single EPGResponseNew for the whole
        // set rather than one response per channel.
        var call: Call<EPGResponseNew> = iApi.getDayEpg(ChannelsPostModel(channelPostModels))
        // The caller's flag goes to ProxyCallback unchanged; success and failure are passed
        // straight through.
        call.enqueue(ProxyCallback(object: ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
                callback.failure(call, t)
            }
        }, useDefaultErrorHandling))
    }

    /**
     * Passes lastUpdate to the API as given; the method does no range or zero check of its own.
     */
    fun getEpgChanges(lastUpdate: Long, callback: ARestService.WrapperCallback<EPGResponseNew>, iApi: IApi, useDefaultErrorHandling: Boolean) {
        val call = iApi.getEpgUpdates(lastUpdate)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
                callback.failure(call, t)
            }
        }, useDefaultErrorHandling))
    }

    /**
     * Both the event id and the access token may be null and are passed on unchanged; the token
     * goes to the API call itself rather than being stored here.
     */
    fun getEpgByEventIdField(eventId: String?, accessToken: String?, iApi: IApi, callback: ARestService.WrapperCallback<EPGResponseNew>) {
        val call = iApi.getEpgByEventIdField(eventId, accessToken)
        call.enqueue(ProxyCallback(object: ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Starts the search at once and returns a handle tied to this one call; each new search needs
     * its own handle.
     */
    fun search(query: String?,  callback: ARestService.WrapperCallback<EPGResponseNew>, iApi: IApi): CancelSearchListener {
        val call = iApi.search(query)
        call.enqueue(ProxyCallback(object: ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(response: EPGResponseNew) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
                callback.failure(call, t)
            }
        }))

        // The handle holds on to the call, so cancelling works even after this method has
        // returned. In Retrofit, a call cancelled while still in flight ends in failure rather
        // than success.
        return object : CancelSearchListener {
            override fun onCancelSearch() {
                call.cancel()
            }
        }
    }

    /**
     * From here on, every method forwards the response and the failure unchanged; unlike getEPG,
     * none of them converts or sorts anything.
     */
    fun getVodCategories(callback: ARestService.WrapperCallback<VodCategoryResponse>, iApi: IApi) {
        val call = iApi.getVodCategories()
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<VodCategoryResponse> {
            override fun success(response: VodCategoryResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<VodCategoryResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Requests the single category named by categoryId and relays it as a VodCategoryResponse.
     */
    fun getVodCategory(categoryId: String, callback: ARestService.WrapperCallback<VodCategoryResponse>, iApi: IApi) {
        val call = iApi.getVodCategory(categoryId)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<VodCategoryResponse> {
            override fun success(response: VodCategoryResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<VodCategoryResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    fun getVodSubcategories(categoryId: String, callback: ARestService.WrapperCallback<SubcategoriesResponse>, iApi: IApi) {
        val call = iApi.getVodSubcategories(categoryId)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<SubcategoriesResponse> {
            override fun success(response: SubcategoriesResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<SubcategoriesResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Needs both ids because the API addresses a subcategory inside its parent category.
     */
    fun getVodSubcategory(categoryId: String, subcategoryId: String, callback: ARestService.WrapperCallback<EPGVODListResponse>, iApi: IApi) {
        val call = iApi.getVodSubcategory(categoryId, subcategoryId)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<EPGVODListResponse> {
            override fun success(response: EPGVODListResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGVODListResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Looks up VOD entries by their base content id and returns them as a list response.
     */
    fun getVodByBaseContentId(baseContentId: String, callback: ARestService.WrapperCallback<EPGVODListResponse>, iApi: IApi) {
        val call = iApi.getVodByBaseContentId(baseContentId)
        call.enqueue(ProxyCallback(object : ARestService.WrapperCallback<EPGVODListResponse> {
            override fun success(response: EPGVODListResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGVODListResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Sends a ready-built ManyRequest body; how many categories it asks for is up to the caller.
     */
    fun getVodCategoriesMany(request: ManyRequest, callback: ARestService.WrapperCallback<CategoryResponse>, iApi: IApi) {
        val call = iApi.getVodCategoriesMany(request)
        call.enqueue(ProxyCallback(object: ARestService.WrapperCallback<CategoryResponse> {
            override fun success(response: CategoryResponse) {
                callback.success(response)
            }

            override fun failure(call: Call<CategoryResponse>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Same pattern with a SubcategoriesManyRequest body, and the response is typed to EPGVOD
     * items.
     */
    fun getVodSubcategoriesMany(request: SubcategoriesManyRequest, callback: ARestService.WrapperCallback<EPGVODResponse<EPGVOD>>, iApi: IApi) {
        val call = iApi.getVodSubcategoriesMany(request)
        call.enqueue(ProxyCallback(object: ARestService.WrapperCallback<EPGVODResponse<EPGVOD>> {
            override fun success(response: EPGVODResponse<EPGVOD>) {
                callback.success(response)
            }

            override fun failure(call: Call<EPGVODResponse<EPGVOD>>, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Returned by search so callers can abort a query without access to the Retrofit Call itself.
     */
    public interface CancelSearchListener {
        public fun onCancelSearch()
    }
}
