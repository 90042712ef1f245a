/*
 * Shows one fragment's rows of programme listings for a single category, split into one row per
 * subcategory. After a short delay on resume, getSubCategories requests listings for each
 * subcategory not yet cached in categoriesHelper, and ResponseCallback counts the replies down.
 * When the count reaches zero, loadData builds the rows through createRows, first fetching the
 * category list if mCategories is empty. isLoaded stops later resumes from reloading once rows
 * exist. The fragment also adds its own info header and divider views into the container it is
 * given.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractEpgRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import retrofit2.Call
import java.util.concurrent.atomic.AtomicInteger

class CategoryRowsFragment : AbstractEpgRowFragment(), DividerFragment {

    /**
     * Set only at the end of createRows; it guards both the delayed load in onResume and loadData.
     */
    private var isLoaded = false
    lateinit var categoriesHelper: CategoriesEpgHolder
    /**
     * Used only when categoryId is not one of the two special ids; if it is still null,
     * getSubCategories does nothing.
     */
    var subCategories: List<Subcategory>? = null
    var categoryId: Int? = null
    private val mCategories = ArrayList<Category>()
    private var dividerView: View? = null
    private var containerView: ViewGroup? = null
    private var containerRoot: ViewGroup? = null
    /**
     * Kept so a call to setDividerVisibility before onCreateView still applies once the divider
     * view exists.
     */
    private var dividerVisibility = false
    private val loadHandler: Handler = Handler(Looper.getMainLooper())

    override fun onPause() {
        super.onPause()
        // Cancels a pending delayed load so it cannot run while paused; onResume posts it again if
        // nothing has loaded yet.
        loadHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (!isLoaded) {
            // The load runs 200 ms after resume, on the main looper.
            loadHandler.postDelayed({ getSubCategories() }, 200)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The same container is kept twice: onDestroy removes only the divider from containerView,
        // while onDetach clears every child of containerRoot.
        containerView = container
        dividerView = View(context)
        DividerFragment.setBackground(dividerVisibility, dividerView, context)
        dividerView?.visibility = if (dividerVisibility) VISIBLE else INVISIBLE
        containerRoot = container
        context?.let { context ->
            infoHeader = EpgInfoTitleView(context, null, 0)
            infoHeader?.visibility = GONE
            containerRoot?.addView(infoHeader)
        }
        // The header and divider are added before super inflates the rows, so both sit beneath the
        // rows view in the container's child order.
        containerRoot?.addView(dividerView)
        val rowsView = super.onCreateView(inflater, containerRoot, savedInstanceState)
        if (rowsView != null) {
            // Shifts the rows right by the one_dp dimension. Without a context, it falls back to 1
            // pixel.
            rowsView.translationX = rowsView.translationX + (context?.resources?.getDimension(R.dimen.one_dp) ?: 1f)
        }
        return rowsView
    }

    override fun onDestroy() {
        super.onDestroy()
        containerView?.removeView(dividerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutParams = verticalGridView.layoutParams as ViewGroup.MarginLayoutParams
        val marginTopCategories = resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_top)
        val marginStartCategories = resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_start)
        // The same value is used for the top and bottom padding of the grid.
        val paddingTop = resources.getDimension(R.dimen.main_menu_categories_padding_top).toInt()
        verticalGridView.setPadding(
            0,
            paddingTop,
            0,
            paddingTop
        )
        layoutParams.setMargins(marginStartCategories, marginTopCategories, 0, 0)
        verticalGridView.layoutParams = layoutParams
        // Raises the header above the grid, which was added after it in onCreateView.
        infoHeader?.bringToFront()
        setExpand(true)
    }

    override fun onDetach() {
        super.onDetach()
        containerRoot?.removeAllViews()
    }

    override fun setExpand(expand: Boolean) {
        // Ignores the argument, so this fragment's rows always stay expanded, including when the
        // base class asks for collapse.
        super.setExpand(true)
    }

    private fun loadData(subcategories: List<Subcategory>) {
        // Skipped once rows exist or after the fragment has been removed from its activity.
        if (isLoaded || !isAdded) return
        if (mCategories.isEmpty()) {
            fetchCategories(subcategories)
        } else {
            createRows(subcategories, mCategories)
        }
        // Runs right away, even when fetchCategories has only started an asynchronous request and
        // no rows exist yet.
        mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
    }

    private fun fetchCategories(subcategories: List<Subcategory>) {
        val callback = object : ARestService.WrapperCallback<CategoryResponse> {
            override fun success(categoryResponse: CategoryResponse?) {
                val data = categoryResponse?.data
                // An empty or missing response keeps the old mCategories and builds no rows.
                // Failures are likewise ignored.
                if (categoryResponse == null || data == null || data.isEmpty()) {
                    return
                }
                mCategories.clear()
                for (key in data.keys) {
                    mCategories.add(data[key] ?: continue)
                }
                // Sorted by position in ascending order, so a category at position 1 comes before
                // one at position 3.
                mCategories.sortWith { o1, o2 -> o1.position - o2.position }
                createRows(subcategories, mCategories)
            }

            override fun failure(call: Call<CategoryResponse?>, t: Throwable) {

            }
        }
        try {
            MHApi.getInstance().getCategories(callback)
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the API call closes the whole activity.
            activity?.finish()
        }
    }

    private fun createRows(currentSubcategories: List<Subcategory>, categories: ArrayList<Category>) {
        var currentSubcategories = currentSubcategories
        if (currentSubcategories.isEmpty()) {
            return
        }
        val categoryId = this.categoryId ?: return
        // Category id 99 is the "most popular shows" category
        val isMostWatchedShows = categoryId == 99
        // For this id, the single placeholder subcategory from getSubCategories is replaced by one
        // subcategory per category. Each copies the category's id, name and position, and its
        // shows are looked up by category id.
        if (isMostWatchedShows) {
            val subcategories = ArrayList<Subcategory>()
            for (category in categories) {
                val subcategory = Subcategory()
                subcategory.id = category.id
                subcategory.minorCategory = category.name
                subcategory.position = category.position
                subcategories.add(subcategory)
            }
            currentSubcategories = subcategories
        }

        var id: Long = 0
        for (subcategory in currentSubcategories) {
            val epgs = if (isMostWatchedShows) categoriesHelper.getMostPopularShowsEpgList(subcategory.id) else categoriesHelper.getEpgList(subcategory.id)
            // Rows are numbered only among subcategories that have shows. With A empty and B and C
            // filled, B becomes row 0 and reveals the header, and C becomes row 1.
            if (epgs.isNullOrEmpty()) continue
            if (id == 0L) {
                infoHeader?.visibility = VISIBLE
            }
            createRow(subcategory.minorCategory ?: "", epgs, id++)
        }
        // Also set when every subcategory was empty, so an empty result is not requested again on
        // resume.
        isLoaded = true
    }
    private fun getSubCategories() {
        val categoryId = this.categoryId ?: return
        val subcategories: List<Subcategory>

        // 98 is "my shows", 99 is "most popular shows"
        if (categoryId == 98 || categoryId == 99 ){
            // One placeholder subcategory carries the category id itself and a localized title.
            // Without a context, the title is empty.
            val mySubCategory = Subcategory()
            val mySubCategories = ArrayList<Subcategory>()
            mySubCategory.id = categoryId
            mySubCategory.minorCategory = if (categoryId == 99) context?.getString(R.string.most_popular_shows) ?: "" else context?.getString(R.string.my_shows) ?: ""
            mySubCategories.add(mySubCategory)
            subcategories = mySubCategories
        } else {
            subcategories = subCategories ?: return@getSubCategories
        }

        // Each subcategory decrements the counter once, either from the cache here or in its
        // ResponseCallback. Only the decrement that reaches zero calls loadData. An empty list
        // never reaches that point, so nothing loads.
        val counter = AtomicInteger(subcategories.size)
        for (subcategory in subcategories) {
            // Cached results skip the request and count down straight away. loadData ignores the
            // call if rows already exist.
            if (categoriesHelper.containsKey(subcategory.id)) {
                if (counter.decrementAndGet() == 0) {
                    loadData(subcategories)
                }
                continue
            }
            val callback: ARestService.WrapperCallback<EPGResponseNew> = ResponseCallback(subcategory, subcategories, counter)
            when (categoryId) {
                99 -> {
                    MHApi.getInstance().getMostWatchedShows(callback, true)
                }
                98 -> {
                    MHApi.getInstance().getMyShows(callback)
                }
                else -> {
                    MHApi.getInstance().getFilteredResults(categoryId.toString(), subcategory.id.toString(), callback)
                }
            }
        }
    }

    /**
     * Pre-filling the categories lets loadData build rows directly instead of requesting the
     * category list.
     */
    fun setCategories(categories: List<Category>) {
        mCategories.clear()
        mCategories.addAll(categories)
    }

    override fun setDividerVisibility(visible: Boolean) {
        this.dividerVisibility = visible

        DividerFragment.setBackground(dividerVisibility, dividerView, context)

        dividerView?.visibility = if (dividerVisibility) VISIBLE else INVISIBLE
    }

    /**
     * Left empty; this fragment ignores alignment requests.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {}

    inner class ResponseCallback(
        private val subcategory: Subcategory,
        private val subcategories: List<Subcategory>,
        private val counter: AtomicInteger
    ) : ARestService.WrapperCallback<EPGResponseNew> {
        override fun success(epgResponseNew: EPGResponseNew?) {
            if (epgResponseNew != null && epgResponseNew.epgs != null) {
                // Only shows from visible, unlocked channels are cached, keyed by the subcategory
                // id.
                categoriesHelper.put(
                    subcategory.id,
                        ChannelController.getVisibleAndUnlockedChannelsShows(epgResponseNew.epgs)
                )
            }
            if (counter.decrementAndGet() == 0) {
                loadData(subcategories)
            }
        }

        override fun failure(call: Call<EPGResponseNew?>, t: Throwable) {
            // A failed request still counts down, so one failure does not stop the rows for the
            // other subcategories from loading.
            if (counter.decrementAndGet() == 0) {
                loadData(subcategories)
            }
        }
    }
}
