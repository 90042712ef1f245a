/*
 * Loads the VOD items of one category and subcategory and offers them as LiveData in four orders.
 * fetchAllItemsBySubcategory puts the filtered server result, or an empty list, into one source
 * LiveData. The three sorted LiveData are derived from that source through Transformations.map and
 * re-sort it each time it changes. getAllSubcategoryItems picks which of these streams a caller
 * observes.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

import kotlin.comparisons.compareValues

import retrofit2.Call

class SubcategoryViewModel : ViewModel() {

    /**
     * Source list for all orders, holding only VODs that passed isVodValid, in server order.
     */
    private val allSubcategoryItems: MutableLiveData<List<EPGVOD>> =
        MutableLiveData()

    /**
     * Descending by overall rating: the arguments are swapped, and since compareValues ranks null
     * below any value, unrated items end up last.
     */
    private val allSubcategoryItemsOrderedByRating: LiveData<List<EPGVOD>> =
        Transformations.map(allSubcategoryItems) { list ->
            list.sortedWith { item1, item2 ->
                compareValues(
                    item2.rating?.overall,
                    item1.rating?.overall
                )
            }
        }

    /**
     * Ascending by title, with null titles first.
     */
    private val allSubcategoryItemsOrderedByTitle: LiveData<List<EPGVOD>> =
        Transformations.map(allSubcategoryItems) { list ->
            list.sortedWith { item1, item2 ->
                compareValues(
                    item1.title,
                    item2.title
                )
            }
        }

    /**
     * Newest first, using changets when it is positive and addts otherwise; an item with changets
     * 0 and addts 100 has key 100 and comes before one with changets 50.
     */
    private val allSubcategoryItemsOrderedByRecency: LiveData<List<EPGVOD>> =
        Transformations.map(allSubcategoryItems) { list ->
            list.sortedWith { item1, item2 ->
                compareValues(
                    if (item2.changets > 0) item2.changets else item2.addts,
                    if (item1.changets > 0) item1.changets else item1.addts
                )
            }
        }

    // A VOD is valid while at least one of its EPG entries has not expired yet
    private fun isVodValid(epgvod: EPGVOD): Boolean {
        val currentTimeInSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
        return epgvod.epgs?.any { epg -> epg != null && epg.valid >= currentTimeInSeconds }
            ?: false
    }

    fun fetchAllItemsBySubcategory(category: Int, subcategory: Int) {

        val callback = object : ARestService.WrapperCallback<EPGVODListResponse> {
            override fun success(result: EPGVODListResponse?) {
                // A null result or null data becomes an empty list, and expired VODs are dropped;
                // LiveData.setValue must be called on the main thread.
                allSubcategoryItems.value =
                    result?.data?.filter { isVodValid(it) } ?: emptyList()
            }

            override fun failure(call: Call<EPGVODListResponse>, t: Throwable) {
                // Failure still publishes an empty list, so observers get a value either way.
                allSubcategoryItems.value = emptyList()
            }
        }
        MHApi.getInstance().getVodSubcategory(category.toString(), subcategory.toString(), callback)
    }

    /**
     * The same LiveData instance is returned for a given order; NONE gives the filtered server
     * order.
     */
    fun getAllSubcategoryItems(sortOrder: SortOrder = SortOrder.NONE): LiveData<List<EPGVOD>> {
        return when (sortOrder) {
            SortOrder.RATING -> allSubcategoryItemsOrderedByRating
            SortOrder.TITLE -> allSubcategoryItemsOrderedByTitle
            SortOrder.RECENCY -> allSubcategoryItemsOrderedByRecency
            else -> allSubcategoryItems
        }
    }

    enum class SortOrder {
        RATING,
        TITLE,
        RECENCY,
        NONE
    }
}
