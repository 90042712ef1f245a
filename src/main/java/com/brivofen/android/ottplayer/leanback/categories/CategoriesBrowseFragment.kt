/*
 * Fetches categories from `MHApi`, sorts them by `position`, and shows one `PageRow` per category
 * in a browse fragment. Each row's content comes from `PageRowFragmentFactory`, which caches one
 * `CategoryRowsFragment` per category id in `fragmentMap` and hands it the full category list.
 * `setupUi` prepares the entrance transition, and it is started only after a non-empty response is
 * loaded. The selected row is saved to `ChannelController.categoryPosition` on detach and restored
 * when the view is created.
 */
package com.brivofen.android.ottplayer.leanback.categories

import com.brivofen.android.ottplayer.CATEGORY_MENU
import com.brivofen.android.ottplayer.CATEGORY_EPGS
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment.FragmentFactory
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapter
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapterProvider
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.categories.header.CategoriesItem
import com.brivofen.android.ottplayer.leanback.categories.header.IconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import java.util.HashMap

/**
 * Loads categories.
 */
open class CategoriesBrowseFragment : AbstractBrowseFragment(), MainFragmentAdapterProvider {
    protected var categories: MutableList<Category> = ArrayList()
    private val fragmentMap = HashMap<Int?, CategoryRowsFragment?>()

    override fun getCategoryDrawableId(currentPosition: Int): Int? {
        // Non-`PageRow` entries have no category header, so they have no drawable.
        val it = rowsAdapter.get(currentPosition)
        if (it !is PageRow) {
            return null
        }
        val header = it.headerItem as CategoriesItem
        val category = header.category
        return CategoriesUtil.getCatDrawable(category);
    }

    override fun getFragmentFactory(): FragmentFactory<Fragment> {
        // A new factory and a new empty EPG holder are made on each call, but `fragmentMap` is
        // shared, so cached fragments are reused.
        return PageRowFragmentFactory(CategoriesEpgHolder(HashMap()),
                fragmentMap)
    }

    override fun setupUi() {
        prepareEntranceTransition()
        // Posts a clock event with argument 0 on the default EventBus.
        EventBus.getDefault().post(HandleClockEvent(0))
    }

    override fun getCategories() {
        try {
            MHApi.getInstance()
                    .getCategories(object : ARestService.WrapperCallback<CategoryResponse> {
                        override fun success(response: CategoryResponse?) {
                            response?.let { catRes ->
                                catRes.data?.let {
                                    // A null or empty response leaves the previous categories and
                                    // rows as they are, and the entrance transition does not
                                    // start.
                                    if (it.isNotEmpty()) {
                                        categories.clear()
                                        // Only the map values are kept; the keys are discarded,
                                        // and the sort below decides the order.
                                        it.keys.forEach { k ->
                                            it[k]?.let { cat ->
                                                categories.add(cat)
                                            }
                                        }
                                        // Sorts ascending by `position`: positions 3 and 1 give 2,
                                        // which is positive, so the category with position 1 comes
                                        // first.
                                        categories.sortWith(kotlin.Comparator { a, b -> (a.position - b.position) })
                                        loadData(categories)
                                        startEntranceTransition()
                                    }
                                }
                            }
                        }

                        // Failures are ignored, so the list stays empty or stale.
                        override fun failure(call: Call<CategoryResponse>, t: Throwable) {
                            // Do nothing.
                        }
                    })
        } catch (e: IllegalStateException) {
            // An `IllegalStateException` thrown while the call is made closes the hosting
            // activity.
            activity?.finish()
        }
    }

    private fun loadData(categories: List<Category>) {
        context?.let { ctx ->
            activity?.let { act ->
                if (isAdded) {
                    rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                    createRows(categories)
                    adapter = rowsAdapter
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the row that was selected when the fragment was last detached.
        selectedPosition = ChannelController.categoryPosition
    }

    private fun createRows(categories: List<Category>) {
        categories.forEach {
            // The header id is the category's index in the sorted list, so the third category gets
            // id 2.
            val categoriesItem = CategoriesItem(categories.indexOf(it).toLong(), it.name, it.id, it.position, it.subcategories.orEmpty())
            val pageRow = PageRow(categoriesItem)
            rowsAdapter.add(pageRow)
        }
        // Stops the category-menu trace once all rows have been added.
        TraceHelper.stopTrace(CATEGORY_MENU)
    }

    override fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter {
        val categoryPosition = ChannelController.categoryPosition
        // Passes the id of the category at the saved position, or an empty string when that
        // position is out of range, for example -1 or before any categories have loaded.
        return IconHeaderPresenter(focused, if (categoryPosition >= 0 && categoryPosition < categories.size) categories[categoryPosition].id.toString() else "")
    }

    protected open fun setHeadersFragmentBackground(showingHeaders: Boolean) {
        // do nothing
    }

    override fun onDetach() {
        // Dropping the cached fragments means a later attach creates new ones.
        fragmentMap.clear()
        // Saves the current row, which `onViewCreated` reads back.
        ChannelController.categoryPosition = selectedPosition
        super.onDetach()
    }

    override fun getMainFragmentAdapter(): MainFragmentAdapter<*> {
        // Wraps this fragment so the browse host can use it as main content.
        return MainFragmentAdapter<Fragment>(this)
    }

    inner class PageRowFragmentFactory constructor(private val categoriesHelper: CategoriesEpgHolder, private val fragmentMap: HashMap<Int?, CategoryRowsFragment?>) : FragmentFactory<Fragment>() {

        override fun createFragment(rowObj: Any?): Fragment? {
            // Times each fragment creation, and the `finally` block stops the trace even if a cast
            // fails.
            val myTrace: Trace = FirebasePerformance.startTrace(CATEGORY_EPGS)
            try {
                val row = rowObj as PageRow
                val header = row.headerItem as CategoriesItem
                rowTitle = header.name
                // Looks up the cache by category id and creates and caches a fragment only on a
                // miss.
                var fragment = fragmentMap[header.category]
                if (fragment == null) {
                    fragment = createCategoryRowsFragment(header)
                } else {
                    fragment = fragmentMap[header.category]
                }
                // Each created or reused fragment receives the current full category list.
                fragment?.setCategories(categories)
                fragment?.setDividerVisibility(true)
                setHeadersFragmentBackground(isShowingHeaders)
                return fragment
            } finally {
                myTrace.stop()
            }
        }

        private fun createCategoryRowsFragment(categoryItem: CategoriesItem): CategoryRowsFragment {
            val result: CategoryRowsFragment = CategoryRowsFragment()
            // Cached before it is configured, so the next request for the same category reuses
            // this instance.
            fragmentMap[categoryItem.category] = result
            result.categoryId = categoryItem.category
            result.subCategories = categoryItem.subcategories
            result.categoriesHelper = categoriesHelper
            return result
        }
    }

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0
    }
}
