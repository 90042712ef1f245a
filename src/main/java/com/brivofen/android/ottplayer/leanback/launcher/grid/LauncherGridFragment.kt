/*
 * Keeps one rows adapter keyed by fixed slot numbers. Each LiveData observer can therefore replace
 * or clear its own row on its own, and rows stay in slot order whatever order the data arrives in.
 * setRow is the single entry point: it clears empty rows, reuses an existing row when the title
 * and presenter class match, and otherwise installs a new ListRow. Category rows take consecutive
 * slots from FIRST_CHANNEL_CATEGORY_POSITION onward. channelCategoryRowsCount remembers how many
 * were shown, so surplus slots can be cleared on the next update. Loading starts from the
 * authentication observer.
 */
package com.brivofen.android.ottplayer.leanback.launcher.grid

import android.os.Bundle
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModel
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.AppRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.InstalledAppsViewModel
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryCategoryPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryMapperUi
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener

private const val RECENTLY_WATCHED_ROW_POSITION = 0L

private const val INSTALLED_APPS_ROW_POSITION = 1L

private const val VIDEO_LIBRARY_ROW_POSITION = 2L

private const val FAVORITES_CHANNELS_ROW_POSITION = 3L

/**
 * Category i goes to slot 4 + i, so this must stay above every other fixed position.
 */
private const val FIRST_CHANNEL_CATEGORY_POSITION = 4L

/**
 * The launcher home ("screen 0"): rows of recently watched programmes, installed apps, video
 * library categories, favourite channels and one row per channel category, in that order, built
 * from the activity's [LauncherViewModel]. Rows without items are not shown.
 */
class LauncherGridFragment : RowsSupportFragment() {

    private val listRowPresenter = LauncherListRowPresenter()
    private val rowsAdapter = SparseArrayObjectAdapter(listRowPresenter)
    /**
     * Number of category rows shown by the last channelsByCategory update. It is needed to clear
     * leftover slots when the category count shrinks.
     */
    private var channelCategoryRowsCount = 0

    init {
        // Every row uses this one listRowPresenter, so the listener setters below apply to all
        // rows.
        adapter = rowsAdapter
    }

    fun setOnItemViewLongPressedListener(listener: OnItemViewLongPressedListener?) {
        listRowPresenter.onItemViewLongPressedListener = listener
    }

    fun setOnItemViewKeyPressedListener(listener: OnItemViewKeyPressedListener?) {
        listRowPresenter.onItemViewKeyPressedListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Both view models are scoped to the activity, so they outlive this fragment and are
        // shared with anything else that asks the same activity.
        val viewModel = ViewModelProvider(activity, LauncherViewModelFactory(activity.application))
            .get(LauncherViewModel::class.java)
        val installedAppsViewModel = ViewModelProvider(activity, LauncherViewModelFactory(activity.application))
            .get(InstalledAppsViewModel::class.java)

        viewModel.getRecentWatched().observe(this) { epgs ->
            setRow(RECENTLY_WATCHED_ROW_POSITION, viewModel.recentRowTitle, HomeCardPresenter(), epgs.orEmpty())
        }
        // Installed apps are read once at creation, not observed, so nothing in this class
        // refreshes this row afterwards.
        setRow(INSTALLED_APPS_ROW_POSITION, viewModel.appRowTitle, AppRowPresenter(), installedAppsViewModel.getInstalledAppsInfo())
        viewModel.vodCategoryResponse.observe(this) { vodCategories ->
            val categories = vodCategories?.data?.values?.toList()?.let { VodCategoryMapperUi().toVodCategoriesUi(it) }
            setRow(VIDEO_LIBRARY_ROW_POSITION, viewModel.videoLibraryTitle, VideoLibraryCategoryPresenter(), categories.orEmpty())
        }
        viewModel.favoriteChannelsData.observe(this) { channels ->
            setRow(FAVORITES_CHANNELS_ROW_POSITION, viewModel.favoriteChannelsTitle, HomeCardPresenter(), channels.orEmpty())
        }
        viewModel.channelsByCategory.observe(this) { channelsByCategory ->
            val categories = channelsByCategory.orEmpty().filterValues { !it.isNullOrEmpty() }
            categories.entries.forEachIndexed { index, (name, channels) ->
                setRow(FIRST_CHANNEL_CATEGORY_POSITION + index, name, HomeCardPresenter(), channels.orEmpty())
            }
            // Example: the last update showed 5 categories and this one has 3, so slots 7 and 8
            // are cleared.
            for (index in categories.size until channelCategoryRowsCount) {
                rowsAdapter.clear((FIRST_CHANNEL_CATEGORY_POSITION + index).toInt())
            }
            // Must run after the clearing loop, which reads the previous count.
            channelCategoryRowsCount = categories.size
        }
        // The first load of the home data, and a reload after each new authentication.
        viewModel.isAuthenticated().observe(this) { isAuthenticated ->
            if (isAuthenticated == true) {
                viewModel.getTvData()
                viewModel.loadVideoLibraryData()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setAlignment(resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset))
    }

    private fun setRow(position: Long, title: String, presenter: Presenter, items: List<*>) {
        val key = position.toInt()
        // An empty list removes the row. This is how rows without items stay hidden.
        if (items.isEmpty()) {
            rowsAdapter.clear(key)
            return
        }
        val row = rowsAdapter.lookup(key) as? ListRow
        val rowAdapter = row?.adapter as? ArrayObjectAdapter
        // Reuse needs the same title and an existing adapter whose presenter for the first new
        // item has the same class. Otherwise a fresh row replaces both header and presenter.
        if (row != null && rowAdapter != null && row.headerItem.name == title &&
            rowAdapter.presenterSelector.getPresenter(items.first())?.javaClass == presenter.javaClass
        ) {
            // Keeps the existing row object and only swaps its items.
            rowAdapter.setItems(items, null)
        } else {
            val newAdapter = ArrayObjectAdapter(presenter).apply { setItems(items, null) }
            // The header id is the slot position.
            rowsAdapter.set(key, ListRow(HeaderItem(position, title), newAdapter))
        }
    }
}
