/*
 * Five-column leanback grid of app cards backed by one ArrayObjectAdapter. onCreate sets the
 * presenter, attaches the adapter, takes InstalledAppsViewModel from the activity's
 * ViewModelProvider and makes a click start the chosen app. onResume refills the adapter from the
 * view model each time the tab shows again.
 */
@file:JvmName("VerticalGridFragmentKt")

package com.brivofen.android.ottplayer.leanback.launcher.installedapps

import android.os.Bundle
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory

/**
 * The grid shows five columns of app cards.
 */
private const val NUMBER_OF_COLUMNS = 5

/**
 * The apps tab of the launcher: the leanback apps that InstalledAppsViewModel lists, in a grid;
 * choosing one starts it.
 */
class VerticalGridFragment : VerticalGridSupportFragment() {

    private val appsAdapter = ArrayObjectAdapter(AppRowPresenter())

    private lateinit var viewModel: InstalledAppsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ZOOM_FACTOR_NONE and false keep cards from zooming or dimming on focus.
        gridPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false).apply {
            numberOfColumns = NUMBER_OF_COLUMNS
        }
        adapter = appsAdapter
        val activity = requireActivity()
        // Scoped to the activity, so the instance lives with the activity, not the fragment.
        viewModel = ViewModelProvider(activity, LauncherViewModelFactory(activity.application))
            .get(InstalledAppsViewModel::class.java)
        // Items that are not an AppEntry are ignored.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            (item as? AppEntry)?.startActivity(activity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on every return, so apps installed, removed or used meanwhile show in order.
        appsAdapter.clear()
        appsAdapter.addAll(0, viewModel.getInstalledAppsInfo())
    }
}
