/*
 * Binds ChannelItemRow items into RowCardView cards for a Leanback channel list. Each bind first
 * fills the channel info and HD marker, then picks one state in priority order: locked, no access,
 * or live programme info built from the row's EPG list. Every state path blanks the EPG times,
 * descriptions, categories, thumbnail and reminder icon before writing, so text from a card's
 * earlier bind is overwritten. EPG start and stop values are treated as seconds and multiplied by
 * SECOND to get milliseconds for formatting and for comparison with server time. Unbinding clears
 * the same fields again.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow

class RowCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        // The non-null assertion throws if a null parent is passed; the card is built from the
        // parent's context.
        val cardView = RowCardView(parent!!.context)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Throws ClassCastException for any item that is not a ChannelItemRow, so this presenter
        // must only be used for that type.
        item as ChannelItemRow

        val imageCardView = viewHolder?.view as RowCardView

        updateChannelInfo(imageCardView, item)

        imageCardView.setHDMarkerVisibility(item.isHD)

        // The order of the cases matters: a locked channel shows the locked thumbnail even when
        // its access is 0. isLocked is a function evaluated on every bind, and only a true result
        // counts as locked.
        when {
            item.isLocked.invoke() == true -> handleLockedChannel(
                rootView = imageCardView
            )

            // Only an access value of exactly 0 shows the paid thumbnail; any other value falls
            // through to the EPG display.
            item.access == 0 -> handleNoAccessChannel(
                imageCardView = imageCardView
            )

            else -> {
                // The progress bar is enabled only on this path; the locked, no-access and
                // missing-EPG paths all set it to false.
                imageCardView.shouldSHowProgressBar = true
                updateEpgInfo(imageCardView, item.epgList)
            }
        }
    }


    private fun handleNoAccessChannel(
        imageCardView: RowCardView,
    ) {
        imageCardView.setCurrentEpgTitle(EMPTY_STRING)
        imageCardView.setNextEpgTitle(EMPTY_STRING)
        imageCardView.shouldSHowProgressBar = false
        clearEpgInfoFields(imageCardView)
        imageCardView.setReducedAccess(R.drawable.paid_channel_thumbnail)
    }

    private fun updateChannelInfo(
        imageCardView: RowCardView,
        item: ChannelItemRow
    ) {
        // A null channel id is stored as an empty string.
        imageCardView.channelId = item.channelId.orEmpty()
        imageCardView.setChannelLogo(item.channelLogo)
        imageCardView.setChannelName(item.channelName)
        imageCardView.setChannelNumber(item.channelNumber.toString())
    }

    private fun updateEpgInfo(view: RowCardView, epgList: List<EpgDbModel>?) {
        // Titles and the other fields are blanked, and progress is set to 0 of 0, before the loop,
        // so anything the list does not supply stays empty.
        view.setCurrentEpgTitle(EMPTY_STRING)
        view.setNextEpgTitle(EMPTY_STRING)
        view.setEpgProgress(0, 0)
        clearEpgInfoFields(view)
        // Every entry that started before now is written as current and every other entry as next,
        // so when several qualify, the last one in list order is shown. For example, with [A past,
        // B past, C future, D future], the card shows B as current and D as next.
        epgList?.forEach { epg ->
            val startTime = epg.start * SECOND
            val stopTime = epg.stop * SECOND
            val formattedStart = FormatterHelper.formatTime(startTime)
            val formattedStop = FormatterHelper.formatTime(stopTime)
            val epgTimeRange = String.format(EPG_TIME_FORMAT, formattedStart, formattedStop)

            // Both sides of this comparison are in milliseconds, because startTime was already
            // multiplied by SECOND.
            if (isEpgCurrent(startTime)) {
                loadCurrentEpg(
                    rootView = view,
                    time = epgTimeRange,
                    model = epg
                )
            } else {
                loadNextEpgInfo(
                    rootView = view,
                    time = epgTimeRange,
                    nextEpg = epg
                )
            }
        }
        // Runs after the loop, so an empty list shows the no-info layout, while a non-empty list
        // with only future entries leaves the current fields cleared.
        if (epgList.isNullOrEmpty()) {
            loadMissingEpgLayout(rootView = view)
        }
    }

    private fun loadMissingEpgLayout(
        rootView: RowCardView
    ) {
        with(rootView) {
            setCurrentEpgTitle(resources.getString(R.string.no_info))
            setNextEpgTitle(resources.getString(R.string.no_info))
            shouldSHowProgressBar = false
            clearEpgInfoFields(rootView)
            setReducedAccess(R.drawable.no_info_channel_list_thumbnail)
        }
    }

    private fun handleLockedChannel(
        rootView: RowCardView
    ) {
        with(rootView) {
            setCurrentEpgTitle(EMPTY_STRING)
            setNextEpgTitle(EMPTY_STRING)
            shouldSHowProgressBar = false
            clearEpgInfoFields(rootView)
            setReducedAccess(R.drawable.locked_channel_thumbnail)
        }
    }

    /**
     * Setting the thumbnail to null and the reminder icon to GONE also resets the parts that no
     * text setter covers.
     */
    private fun clearEpgInfoFields(rootView: RowCardView) {
        with(rootView) {
            setCurrentEpgTime(EMPTY_STRING)
            setNextEpgTime(EMPTY_STRING)
            setCurrentEpgDescription(EMPTY_STRING)
            setCurrentEpgCategory(EMPTY_STRING)
            setNextEpgCategory(EMPTY_STRING)
            setNextEpgDescription(EMPTY_STRING)
            setCurrentEpgThumb(null)
            setNotificationVisibility(View.GONE)
        }
    }

    private fun loadCurrentEpg(rootView: RowCardView, time: String, model: EpgDbModel) =
        with(rootView) {
            setCurrentEpgTime(time)
            setCurrentEpgTitle(model.title)
            setCurrentEpgDescription(model.shortSummary)
            // At most three categories are joined. For example, majorCategory "Sport" with
            // ["Football", "Live", "HD", "Cup"] gives "Sport | Football • Live • HD". An empty or
            // null list gives just "Sport".
            val categories = model.categoties?.take(3)?.joinToString(" • ")
            setCurrentEpgCategory(
                if (categories.isNullOrEmpty()) model.majorCategory
                else model.majorCategory + " | " + categories
            )
            // Progress is passed as elapsed seconds and total seconds. For example, with start
            // 1000, stop 4600 and a current time of 2800, the bar gets 1800 of 3600.
            setEpgProgress(
                (ServerTimeHelper.getCurrentTimeInSecconds() - model.start).toInt(),
                (model.stop - model.start).toInt()
            )
            setCurrentEpgThumb(mapEpgDbModel(model))
        }

    private fun loadNextEpgInfo(rootView: RowCardView, time: String, nextEpg: EpgDbModel) =
        with(rootView) {
            setNextEpgTime(time)
            setNextEpgTitle(nextEpg.title)
            // The next programme shows only its first category, unlike the three shown for the
            // current one.
            val categories = nextEpg.categoties?.take(1)?.joinToString(" • ")
            setNextEpgCategory(
                if (categories.isNullOrEmpty()) nextEpg.majorCategory
                else nextEpg.majorCategory + " | " + categories
            )
            setNextEpgDescription(nextEpg.vendorSubtitle)
            // The reminder icon is shown only when the programme has a reminder.
            if (nextEpg.hasReminder.not()) setNotificationVisibility(View.GONE) else setNotificationVisibility(
                View.VISIBLE
            )
        }

    private fun isEpgCurrent(startTime: Long): Boolean {
        // Only the start is checked, so any entry that has already started counts as current,
        // whatever its stop time.
        return startTime < ServerTimeHelper.getCurrentTime()
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val imageCardView = viewHolder?.view as RowCardView

        // Blanks the EPG fields when the card leaves the list, then calls clearHandler on the
        // card.
        clearEpgInfoFields(imageCardView)
        imageCardView.clearHandler()
    }
}
