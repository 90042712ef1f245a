/*
 * Holds one ArrayObjectAdapter of ListRows drawn by LauncherListRowPresenter, attached in init
 * before any view exists. setupAdapter is the only way rows get in, and onViewCreated shifts the
 * row alignment by a dimension resource.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import android.os.Bundle
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter

/**
 * Rows of the video library: the category row of the VOD home, or the poster rows of one
 * category's subcategories. Each row is titled with its map key.
 */
class VideoLibraryFragment : RowsSupportFragment() {

    private val rowsAdapter = ArrayObjectAdapter(LauncherListRowPresenter())

    init {
        adapter = rowsAdapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setAlignment(resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset))
    }

    /**
     * Shows one row per entry, in the map's order. With clearRows the rows shown before are all
     * removed (another category's rows); without it a row whose title is already shown is replaced
     * in place and the others are added at the end.
     */
    fun setupAdapter(rows: Map<String, ArrayObjectAdapter>, clearRows: Boolean = false) {
        if (clearRows) {
            rowsAdapter.clear()
        }
        rows.forEach { (title, itemsAdapter) ->
            val row = ListRow(HeaderItem(title), itemsAdapter)
            // Finds the first row whose header name equals the title, by a linear scan. Example:
            // rows A, B on screen and the map {B: x, C: y} without clearRows give A, then B with
            // x, then C; A stays because only mapped titles are touched.
            val index = (0 until rowsAdapter.size()).firstOrNull {
                (rowsAdapter.get(it) as? ListRow)?.headerItem?.name == title
            }
            if (index != null) rowsAdapter.replace(index, row) else rowsAdapter.add(row)
        }
    }
}
