package com.brivofen.android.ottplayer.leanback.launcher

import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.LoadingActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveViewModel
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.VerticalGridFragment
import com.brivofen.android.ottplayer.model.FavoriteCategory
import com.brivofen.android.ottplayer.search.bbox.SearchActivity
import com.brivofen.android.ottplayer.search.bbox.TranslucentSearchActivity
import kotlin.jvm.internal.Ref

class LauncherActivity : FragmentActivity() {
    lateinit var archiveViewModel: ArchiveViewModel
    lateinit var autoScroller: AutoScroller
    lateinit var viewModel: LauncherViewModel

    private fun showFavoriteAssets() {
        val title = getString(R.string.bbox_archive_row_title_favorites)
        val favoriteCategory = FavoriteCategory(title).let {
            CarouselItem.ArchiveCategoryItem(it)
        }
        val carouselItems = listOf(favoriteCategory)
        val listRowPresenter = LauncherListRowPresenter().apply {
            onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener
        }
        val rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        val gridFragment = RowsSupportFragment().apply {
            adapter = rowsAdapter
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
        }
        val favoriteEpgDiffCallback = FavoriteEpgDiffCallback()
        // Both maps are keyed by category name and must always hold the same keys. They live only
        // as long as this fragment's observers.
        val adapterCategoriesHolder = mutableMapOf<String, ArrayObjectAdapter>()
        val rowHolder = mutableMapOf<String, ListRow>()
        // Details are shown only for the first non-empty favorites update
        val isFirstEpgUpdate = Ref.BooleanRef().apply { element = true }
        gridFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                val resources = this@LauncherActivity.resources
                gridFragment.alignment =
                    resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset)
                // Stale rows are removed before new ones are added, so the holders and rowsAdapter
                // agree before updateFavoriteEpgs looks up each category. A category present in
                // both the old and new maps keeps its row.
                archiveViewModel.groupedFavoriteEpgsData.observe(owner) { epgMap ->
                    clearRemovedFavoriteCategories(
                        adapterCategoriesHolder,
                        rowHolder,
                        epgMap,
                        rowsAdapter,
                    )
                    updateFavoriteEpgs(
                        adapterCategoriesHolder,
                        rowHolder,
                        favoriteEpgDiffCallback,
                        epgMap,
                        rowsAdapter,
                    )
                    // The flag is cleared only when a first EPG is actually found. An update whose
                    // categories all have empty lists leaves it set, so a later update can still
                    // show details.
                    if (isFirstEpgUpdate.element && epgMap.isNotEmpty()) {
                        epgMap.entries.firstOrNull()?.value?.firstOrNull()?.let { epg ->
                            isFirstEpgUpdate.element = false
                            this@LauncherActivity.showDetails(epg)
                        }
                    }
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                // With 16 views cached, scrolling back to recently shown rows does not rebind
                // them.
                gridFragment.verticalGridView.setItemViewCacheSize(16)
                autoScroller.setAutoScroll(false)
                this@LauncherActivity.updatePagerIndicator(emptyList())
                updateViewPagerAdapter(carouselItems)
                findViewById<ImageView>(R.id.right_row_arrow).visibility = View.GONE
                findViewById<ImageView>(R.id.left_row_arrow).visibility = View.GONE
                // The carousel holds only the favorites item here, so it is reset to position 0.
                findViewById<LoopingViewPager>(R.id.carousel_view_pager)
                    .setCurrentItem(0)
                // The selection listener is attached in onStart and removed in onStop, so
                // selections are only handled while the fragment is started.
                gridFragment.setOnItemViewSelectedListener(onItemViewSelectedListener)
            }

            override fun onStop(owner: LifecycleOwner) {
                gridFragment.setOnItemViewSelectedListener(null)
            }
        })
        commitFragment("TAG_ARCHIVE_FAVORITE_CATEGORY", gridFragment, true)
    }

    private fun updateFavoriteEpgs(
        adapterCategoriesHolder: MutableMap<String, ArrayObjectAdapter>,
        rowHolder: MutableMap<String, ListRow>,
        favoriteEpgDiffCallback: DiffCallback<EPG>,
        epgMap: Map<String, List<EPG>>,
        rowsAdapter: ArrayObjectAdapter,
    ) {
        // Each category gets one ListRow, created the first time it appears and appended to the
        // end of rowsAdapter. Later updates only replace that row's items.
        epgMap.forEach { (category, epgs) ->
            var categoryAdapter = adapterCategoriesHolder[category]
            if (categoryAdapter == null) {
                categoryAdapter = ArrayObjectAdapter(HomeCardPresenter())
                adapterCategoriesHolder[category] = categoryAdapter
                val header = HeaderItem(category)
                val listRow = ListRow(header, categoryAdapter)
                rowHolder[category] = listRow
                rowsAdapter.add(listRow)
            }
            // Diffing against favoriteEpgDiffCallback lets unchanged cards keep their views
            // instead of the whole row being rebuilt.
            categoryAdapter.setItems(epgs, favoriteEpgDiffCallback)
        }
    }

    private fun clearRemovedFavoriteCategories(
        adapterCategoriesHolder: MutableMap<String, ArrayObjectAdapter>,
        rowHolder: MutableMap<String, ListRow>,
        epgMap: Map<String, List<EPG>>,
        rowsAdapter: ArrayObjectAdapter,
    ) {
        // The entries to drop are collected into a separate list first, so the map is not changed
        // while it is being iterated.
        val removedRowEntries = rowHolder.entries.filter { (category, _) ->
            epgMap.keys.contains(category).not()
        }
        if (removedRowEntries.isNotEmpty()) {
            rowHolder.entries.removeAll(removedRowEntries)
            removedRowEntries.forEach { (category, row) ->
                adapterCategoriesHolder.remove(category)
                rowsAdapter.remove(row)
            }
        }
    }

    private fun showArchiveCategory(category: Category) {
        // element stays null when no category in archiveViewModel.categories has the given id.
        // carouselItems stays empty when categories has no value yet.
        val archiveCategoryCarouselItem = Ref.ObjectRef<CarouselItem.ArchiveCategoryItem>()
        val carouselItems = mutableListOf<CarouselItem>()
        archiveViewModel.categories.value?.forEach {
            CarouselItem.ArchiveCategoryItem(it).also { carouselItem ->
                carouselItems.add(carouselItem)
                if (it.id == category.id)
                    archiveCategoryCarouselItem.element = carouselItem
            }
        }
        val listRowPresenter = LauncherListRowPresenter().apply {
            onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener
        }
        val rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        val rowsSupportFragment = RowsSupportFragment().apply {
            adapter = rowsAdapter
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
        }
        rowsSupportFragment.lifecycle.addObserver(
            ArchiveCategoryObserver(
                carouselItems,
                archiveCategoryCarouselItem,
                rowsAdapter,
                this,
                rowsSupportFragment,
                category
            )
        )
        commitFragment("TAG_ARCHIVE_CATEGORY", rowsSupportFragment, true)
    }

    private fun showScreen0() {
        val presenter = LauncherGridFragment().apply {
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
            setOnItemViewLongPressedListener(this@LauncherActivity.onItemViewLongPressedListener)
            setOnItemViewKeyPressedListener(this@LauncherActivity.onItemViewKeyPressedListener)
        }
        presenter.lifecycle.addObserver(
            Screen0Observer(
                presenter,
                this
            )
        )
        commitFragment("LauncherFragmentTag", presenter, false)
    }

    private fun showAppsScreen() {
        val appsGridFragment = VerticalGridFragment().apply {
            showTitle(false)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Auto-scrolling is paused while the apps grid is started and turned back on
                    // in onStop.
                    autoScroller.setAutoScroll(false)
                    // Clear the focus search listener of the grid frame
                    (view?.findViewById<View>(R.id.grid_frame) as? BrowseFrameLayout)?.setOnFocusSearchListener(
                        null
                    )
                }

                override fun onStop(owner: LifecycleOwner) {
                    autoScroller.setAutoScroll(true)
                }
            })
        }
        commitFragment("TAG_APPS", appsGridFragment, false)
    }

    private fun startSearchActivity(
        isTranslucent: Boolean = false,
        searchQuery: String? = null,
    ) {
        val searchActivityClass = if (isTranslucent) {
            TranslucentSearchActivity::class.java
        } else {
            SearchActivity::class.java
        }
        val intent = Intent(this, searchActivityClass)
            .putExtra("result_search", true)
            .putExtra(
                "com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT",
                createPendingResult(456, Intent(), PendingIntent.FLAG_ONE_SHOT)
            )
        // The epgTitle extra is added only when a query is given.
        searchQuery?.let {
            intent.putExtra("epgTitle", it)
        }
        // A null or false value counts as not updating, so search then opens directly.
        val shouldWaitForDataUpdate = viewModel.isUpdatingLocalEpgData.value == true
        val startingIntent = if (shouldWaitForDataUpdate) {
            // While local EPG data is updating, LoadingActivity is started instead and carries the
            // search intent as an extra.
            Intent(this, LoadingActivity::class.java).apply {
                putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT", intent)
            }
        } else {
            intent
        }
        startActivity(startingIntent)
    }

}
