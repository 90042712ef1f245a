/*
 * Picks a presenter for each grid row by its Type, creating one lazily per type and reusing it
 * afterwards, so all rows of one type share a single presenter instance.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row

class ChannelListPresenterSelector(val context: Context?) : PresenterSelector() {

    private val presenters = HashMap<Row.Type, Presenter>()

    override fun getPresenter(item: Any): Presenter {

        // Any item that is not a Row throws instead of getting a presenter.
        if (item !is Row)
            throw RuntimeException(String.format("The PresenterSelector only supports data items of type '%s'", Row::class.java.name))


        var presenter = presenters[item.type]
        if (presenter != null) return presenter
        // EPG_ROW has no branch of its own and falls to else, so it gets an EmptyRowPresenter.
        presenter = when (item.type) {
            Row.Type.DATE_ROW -> DateTimePresenter(context)
            Row.Type.CHANNEL_ROW -> RowCardPresenter()
            Row.Type.EMPTY_ROW -> EmptyRowPresenter()
            else -> EmptyRowPresenter()
        }
        presenters[item.type] = presenter

        return presenter
    }
}
