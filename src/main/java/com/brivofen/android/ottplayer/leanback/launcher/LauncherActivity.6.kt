package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Intent
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveViewModel
import com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters.CategoriesPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodActivity
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryFragment
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryUi
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class LauncherActivity : FragmentActivity() {

    lateinit var viewModel: LauncherViewModel

    lateinit var archiveViewModel: ArchiveViewModel

    lateinit var onItemViewSelectedListener: BaseOnItemViewSelectedListener<Any>

    private lateinit var onItemViewClickedListener: OnItemViewClickedListener

    private lateinit var onItemViewLongPressedListener: OnItemViewLongPressedListener

    private lateinit var onItemViewKeyPressedListener: OnItemViewKeyPressedListener

    private fun onVodHomeItemClicked(
        activity: LauncherActivity,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
    ) {
        when(item){
            is VodCategoryUi -> {
                // The cast throws if the category is not a Category. Other item types are ignored.
                showVodCategoryFragment(item.vodCategory as Category)
            }
        }
    }

    private fun showVodCategoryFragment(category: Category) {
        // This holds the carousel item matching the clicked category, or stays null when the
        // loaded category data is missing or has no entry with that id.
        var selectedIndex: CarouselItem? = null
        val carouselItems = mutableListOf<CarouselItem>()

        // The carousel is built only from categories already loaded. If the response or its data
        // is null, the list stays empty.
        viewModel.vodCategoryResponse.value?.data?.run {
            forEach {
                val categoryUi = it.value
                val item = CarouselItem.VodCategoryItem(categoryUi)
                carouselItems.add(item)

                if (category.id == it.value.id){
                    selectedIndex = item
                }
            }
        }

        viewModel.loadSubcategoriesMany(category)

        val videoLibraryFragment = VideoLibraryFragment()
        // The observer is attached before the commit so it sees the fragment's lifecycle from its
        // first state.
        videoLibraryFragment.lifecycle.addObserver(
            VodCategoryFragmentObserver(
                carouselItems = carouselItems,
                selectedCarouselItem = selectedIndex,
                lifecycleOwner = this,
                videoLibraryFragment = videoLibraryFragment
            )
        )

        videoLibraryFragment.setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            onVodCategoryItemClicked(this, category, itemViewHolder, item, rowViewHolder, row)
        }

        // Adding to the back stack lets Back return to the previous screen.
        commitFragment("VideoLibraryCategoriesTag", videoLibraryFragment, addToBackStack = true)
    }

    private fun onVodCategoryItemClicked(
        activity: LauncherActivity,
        category: Category,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
    ) {
        when(item){
            is Pair<*, *> -> {
                // Only pairs whose first element is a Subcategory open a subcategory screen. Any
                // other pair does nothing.
                val subcategory = item.first as? Subcategory
                if(subcategory != null){
                    showSubcategoryFragment(category.id, subcategory.id, subcategory.minorCategory)
                }

            }
            is EPGVOD -> {
                val vodContentIntent = Intent(this, VodActivity::class.java)
                // The cast throws unless this EPGVOD is Parcelable.
                vodContentIntent.putExtra("key-content-epg", item as Parcelable)
                startActivity(vodContentIntent)
            }
        }
    }

    // ── ARCHIVE home ────────────────────────────────────────────────────────────

    private fun showArchiveHome() {
        val fragment = RowsSupportFragment()

        val listRowPresenter = LauncherListRowPresenter().apply {
            setOnItemViewLongPressedListener(onItemViewLongPressedListener)
            setOnItemViewKeyPressedListener(onItemViewKeyPressedListener)
        }
        // The sparse adapter orders rows by key: 0 favorites, 1 categories, 2 recently watched, 3
        // my shows. Setting an existing key replaces that row in place instead of appending a new
        // one.
        val archiveRowsAdapter = SparseArrayObjectAdapter(listRowPresenter)

        // Favorites row, kept in the adapter only while it has items.
        val favoriteEpgAdapter = ArrayObjectAdapter(HomeCardPresenter())
        val favoriteRow = ListRow(
            HeaderItem(getString(R.string.bbox_archive_row_title_favorites)),
            favoriteEpgAdapter
        )
        val favoriteEpgDiffCallback = FavoriteEpgDiffCallback()

        fragment.adapter = archiveRowsAdapter
        fragment.setOnItemViewClickedListener(onItemViewClickedListener)

        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                fragment.setAlignment(
                    resources.getDimensionPixelSize(
                        R.dimen.launcher_rows_window_alignment_offset
                    )
                )

                fun observeFavoriteEpgs(list: List<*>?) {
                    // A null emission counts as an empty list, which removes the favorites row.
                    val source = list.orEmpty()
                    // Slot 0 belongs to the favorites row, so checking which object sits there
                    // tells whether the row is currently shown. The same favoriteRow instance is
                    // reused, which keeps this identity check meaningful.
                    val exists = archiveRowsAdapter.lookup(0) == favoriteRow

                    // The items are always diffed into the same adapter, even when the list is
                    // empty, so the row's contents stay current whether or not the row is
                    // attached.
                    favoriteEpgAdapter.setItems(source, favoriteEpgDiffCallback)
                    when {
                        // The row is removed only on the transition to empty and added only on the
                        // transition to non-empty. A repeated empty or non-empty emission leaves
                        // slot 0 untouched.
                        exists && source.isEmpty() -> archiveRowsAdapter.clear(0)
                        !exists && source.isNotEmpty() -> archiveRowsAdapter.set(0, favoriteRow)
                    }
                }

                archiveViewModel.favoriteEpgData.observe(fragment) { favoriteEpgs ->
                    observeFavoriteEpgs(favoriteEpgs)
                }

                archiveViewModel.categories.observe(fragment) { categories ->
                    if (categories.isEmpty()) return@observe
                    val uiItems  = CategoriesUtil.toArchiveCategoryUi(categories)
                    val adapter  = ArrayObjectAdapter(CategoriesPresenter())
                    adapter.setItems(uiItems, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_categories)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    // Detaching the adapter before changing a slot and reattaching it afterwards
                    // makes the fragment rebuild its rows from the sparse adapter's current
                    // contents. Keep the null, set, reassign order in all three row observers.
                    fragment.adapter = null
                    archiveRowsAdapter.set(1, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                archiveViewModel.recentWatched.observe(fragment) { items ->
                    if (items.isEmpty()) return@observe
                    val adapter = ArrayObjectAdapter(HomeCardPresenter())
                    adapter.setItems(items, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_recommended)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    fragment.adapter = null
                    archiveRowsAdapter.set(2, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                archiveViewModel.myShows.observe(fragment) { items ->
                    if (items.isEmpty()) return@observe
                    val adapter = ArrayObjectAdapter(HomeCardPresenter())
                    adapter.setItems(items, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_recent)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    fragment.adapter = null
                    archiveRowsAdapter.set(3, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                viewModel.archiveCarouselItems.observe(fragment) { items ->
                    updateViewPagerAdapter(items)
                    updatePagerIndicator(items)
                }

                // Reload banners and archive rows whenever the authentication state is emitted
                viewModel.isAuthenticated().observe(fragment) {
                    viewModel.requestArchiveBanners()
                    archiveViewModel.getCategories()
                    archiveViewModel.getMyShows()
                    archiveViewModel.getRecentWatched()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                fragment.verticalGridView.setItemViewCacheSize(16)
                fragment.onItemViewSelectedListener = onItemViewSelectedListener
            }

            override fun onStop(owner: LifecycleOwner) {
                // The listener is detached while the fragment is stopped and set again in onStart,
                // so selection callbacks only arrive while it is visible.
                fragment.onItemViewSelectedListener = null
                // re-post the current carousel items
                viewModel.archiveCarouselItems.value = viewModel.archiveCarouselItems.value
            }
        })

        // The archive home is not added to the back stack, so it replaces the current screen.
        commitFragment("TAG_ARCHIVE_HOME", fragment, addToBackStack = false)
    }
}
