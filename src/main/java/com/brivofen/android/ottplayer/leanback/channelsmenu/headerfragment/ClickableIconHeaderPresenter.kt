/*
 * Binds icon headers like its parent, and also makes each bound header post a
 * HeaderItemClickedEvent with the item's imageId on the default EventBus when clicked.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter

import org.greenrobot.eventbus.EventBus

class ClickableIconHeaderPresenter(showIcons: Boolean = true) : IconHeaderItemPresenter(showIcons) {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {

        super.onBindViewHolder(viewHolder, item)

        val headerItem = (item as PageRow).headerItem as CategoriesHeaderItem

        setOnClickListener(viewHolder) {
            EventBus.getDefault().post(
                HeaderItemClickedEvent(headerItem.imageId))
        }

    }

}
