/*
 * Handles item selection in the launcher rows. It remembers the selected row, item and card view
 * holder, and plays a card animation once a selected radio channel renders its first video frame.
 * It opens the details or paid-content dialog for the chosen program when the content area is
 * focused or the video library or EPG grid fragment is shown.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.widget.FrameLayout

import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.google.android.exoplayer2.video.VideoListener
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.isRadio

class LauncherItemSelectedListener(private val activity: LauncherActivity) : OnItemViewSelectedListener {
    var selectedViewHolder: AbstractCardViewHolder? = null
    var selectedRow: Row? = null
    var selectedItem: Any? = null
    val playerVideoListener: VideoListener = object : SimpleVideoListener() {
        override fun onRenderedFirstFrame() {
            selectedViewHolder?.startPlayChannelAnimation()
        }
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val prevSelectedRow = selectedRow
        val prevSelectedItem = selectedItem

        // Removing first means the video listener stays attached only while a radio channel is
        // selected.
        activity.player.removeVideoListener(playerVideoListener)
        selectedViewHolder = itemViewHolder as? AbstractCardViewHolder
        (item as? ChannelItem)?.let {
            if (it.isRadio()) {
                activity.player.addVideoListener(playerVideoListener)
            }
        }

        // A row change records the new item even if it is null, while within the same row a null
        // item keeps the previous one.
        if (prevSelectedRow != row) {
            selectedRow = row
            selectedItem = item
        } else if (item != null) {
            selectedItem = item
        }

        val currentFragment = activity.contentFragment
        val fragmentContainer = activity.findViewById<FrameLayout>(R.id.fragment_container)
        if (fragmentContainer?.hasFocus() == true ||
            currentFragment == activity.videoLibrarySubcategoriesFragment ||
            currentFragment == activity.epgGridFragment
        ) {
            var selected: Any? = item
            // A null selection inside the same row reuses the previous item, so the details keep
            // showing it.
            if (selected == null && prevSelectedItem != null && prevSelectedRow == row) {
                selected = prevSelectedItem
            }

            val selectedEpg: EPG? = when (selected) {
                is ChannelItem -> selected.currentEpg
                is EPG -> selected
                else -> null
            }

            // Access 0 on a VOD entry opens the paid-content dialog, and every other case,
            // including a null program, goes to showDetails.
            if (selectedEpg is EPGVOD && selectedEpg.access == 0) {
                activity.showPaidContentDialog()
            } else {
                activity.showDetails(selectedEpg)
            }
        }
    }
}
