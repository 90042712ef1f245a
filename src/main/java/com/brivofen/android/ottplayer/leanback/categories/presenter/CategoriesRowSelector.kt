/*
 * Supplies a single shared ListRowPresenter for every row, built on first request and cached in a
 * map. The presenter has no focus zoom, no focus dimmer, no default select effect and no shadow,
 * and it uses a custom category header layout.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter
import com.brivofen.android.ottplayer.R

private const val TYPE_LIST_ROW = "list_row"

class CategoriesRowSelector : PresenterSelector() {
    /**
     * Keyed by row type; in practice it holds at most the one list-row presenter.
     */
    private val presenters = HashMap<String, Presenter>()

    /**
     * The item is ignored, so every row gets the same presenter.
     */
    override fun getPresenter(item: Any): Presenter {
        return getListRowPresenter()
    }

    private fun getListRowPresenter(): Presenter {
        // On a cache miss, builds and configures the presenter and stores it, so later calls
        // return the same instance.
        return presenters[TYPE_LIST_ROW] ?: object : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            override fun isUsingDefaultListSelectEffect() = false
        }.apply {
            shadowEnabled = false

            headerPresenter = object : RowHeaderPresenter(R.layout.lb_row_header_categories) {}

            presenters[TYPE_LIST_ROW] = this
        }
    }
}
