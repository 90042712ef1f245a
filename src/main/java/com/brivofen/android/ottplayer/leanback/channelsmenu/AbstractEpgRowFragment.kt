/*
 * Shows programme guide entries as horizontal card rows and reacts to focus and clicks on them.
 * The init block wires the row presenter selector, the shared rows adapter and a selection
 * listener that copies the focused EPG into the optional infoHeader view, and subclasses append
 * rows through createRow. A click on a card toggles a reminder when the programme starts after the
 * server clock, or starts archive playback when it has already begun. Reminder changes are passed
 * on to onReminderChangeListener.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.playEpg

abstract class AbstractEpgRowFragment : RowsSupportFragment() {

    /**
     * Holds one ListRow per createRow call, in call order, and is set as the fragment's adapter in
     * init, so adding to it updates the shown rows.
     */
    protected lateinit var mRowsAdapter:ArrayObjectAdapter

    init {
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        onItemViewSelectedListener =
                BaseOnItemViewSelectedListener<ListRow> { _, item, _, _ ->
                    if (item is EPG) {
                        // Posting defers the header update to the view's queue, and no update is
                        // made when the fragment has no view yet.
                        view?.post {
                            infoHeader?.setEPG(item)
                        }
                    }
                }
        adapter = mRowsAdapter
    }

    /**
     * Receives true after a reminder is set and false after it is removed, together with the
     * affected EPG.
     */
    var onReminderChangeListener: ((Boolean, EPG) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clicked items are cast to EPG, so rows built by createRow must hold only EPG objects.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder,
                                                                item,
                                                                rowViewHolder,
                                                                row ->
            val epg = item as EPG
            val serverTime = ServerTimeHelper.getCurrentTimeInSecconds()
            // Programme starts in future - showing reminder actions
            if (epg.start > serverTime) {
                val activity: FragmentActivity = activity ?: return@OnItemViewClickedListener
                val epgCardView: EpgCardView? = itemViewHolder.view as? EpgCardView
                val epgView: EpgCardView? = itemViewHolder.view as? EpgCardView
                // The first lambda is the add path and the second the removal path, and each
                // updates the EPG flag, the card's reminder icon and the listener so the three
                // stay in step.
                ReminderHelper.handleReminderClick(epg, activity, {
                    epg.isHasReminder = true
                    epgCardView?.setReminderViewVisibility(View.VISIBLE)
                    onReminderChangeListener?.invoke(true, epg)
                }, {
                    epg.isHasReminder = false
                    epgView?.setReminderViewVisibility(View.GONE)
                    onReminderChangeListener?.invoke(false, epg)
                })
            }
            // Programme has started - showing archive playback
            else  {
                // Playback is started with the programme's channel id and start time, and is
                // skipped when the fragment has no context.
                context?.let { playEpg(it, epg.chan_id, epg.start) }
            }
        }
    }

    /**
     * Set from outside, and while it is null the focused programme is shown nowhere.
     */
    var infoHeader: EpgInfoTitleView? = null

    /**
     * Returns without adding anything when the fragment is not attached to an activity; each row
     * gets its own card presenter, whose close callback finishes the host activity, and rowIndex
     * becomes the row id.
     */
    fun createRow(title: String, list: List<EPG>, rowIndex: Long) {
        val activity: FragmentActivity = activity ?: return

        val header = HeaderItem(HEADER_TITLE, title)
        val presenterRow = EpgCardPresenter("categories", activity)
        presenterRow.closeListener = (object : EpgCardPresenter.ICloseMenu {
            override fun closeMenu() {
                activity.finish()
            }
        })

        val listRowAdapter = ArrayObjectAdapter(presenterRow)
        listRowAdapter.addAll(0, list)
        val row = ListRow(header, listRowAdapter)
        row.id = rowIndex
        mRowsAdapter.add(row)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header is revealed only when rows were added before the view was created, and rows
        // added later do not change its visibility here.
        if (mRowsAdapter.size() != 0) {
            infoHeader?.visibility = View.VISIBLE
        }
    }
}
