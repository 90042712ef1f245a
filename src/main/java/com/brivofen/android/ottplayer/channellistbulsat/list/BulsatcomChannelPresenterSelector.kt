/*
 * Hands leanback one shared BulsatcomChannelsPresenter for every item, whatever its type and
 * including null, so all rows are presented alike.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

class BulsatcomChannelPresenterSelector : PresenterSelector() {

    private val presenter = BulsatcomChannelsPresenter()

    override fun getPresenter(item: Any?): Presenter {
        return presenter
    }
}
