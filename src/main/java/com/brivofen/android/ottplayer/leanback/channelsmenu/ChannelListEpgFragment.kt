/*
 * One channel's programme guide is shown as rows. loadData passes selectedChannelId and the
 * current server seconds to getSortedEpgsDesc, then an AsyncTask groups the returned entries into
 * a map: entries not yet ended go under NEXT_MILLIS, and the rest go under day numbers.
 * onPostExecute hands the map to createRows, which builds the upcoming row first and then one row
 * per day, newest first. onStop cancels a pending task so a stopped fragment gets no rows.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.utils.TimeUtil

import java.text.DateFormat
import java.util.Locale

class ChannelListEpgFragment : AbstractEpgRowFragment() {
    var selectedChannelId = ""
    private var containerRoot: ViewGroup? = null
    /**
     * Kept so onStop can cancel it; each loadData replaces it.
     */
    private var loadDataAsyncTask: AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>? = null

    private fun onLoadFromDBFinished(streamId: String) {
        val idbManager: IDBManager = DBManager.getInstance(requireContext())
        idbManager.getSortedEpgsDesc(
            streamId,
            ServerTimeHelper.getCurrentTimeInSecconds()
        ) { data ->
            loadDataAsyncTask = object : AsyncTask<String, Void, HashMap<Long, ArrayList<EPG>>>() {
                override fun doInBackground(vararg params: String?): HashMap<Long, ArrayList<EPG>> {
                    val epgList = mapEpgDbModel(data)

                    val map: HashMap<Long, ArrayList<EPG>> = hashMapOf()
                    val formatter = DateFormat.getInstance()

                    for (item in epgList) {
                        if (isCancelled) {
                            break
                        }

                        // The current time is read again for each entry and compared with stop
                        // times in milliseconds.
                        val currentTimeSseconds = ServerTimeHelper.getCurrentTime(formatter)
                        if (currentTimeSseconds < item.stop * 1000) {
                            if (!map.containsKey(NEXT_MILLIS)) {
                                map[NEXT_MILLIS] = arrayListOf()
                            }
                            map[NEXT_MILLIS]?.add(item)
                        } else {
                            // Integer division gives the day number, so starts from 172800 to
                            // 259199 all go to key 2, and key 2 times
                            // TRANSFORM_TO_FULL_DATE_MILLIS is the start of that UTC day.
                            val toFullSeconds = item.start / SECONDS_IN_DAY
                            val dateStr =
                                TimeUtil.getDayDateMonth(
                                    context!!,
                                    toFullSeconds * TRANSFORM_TO_FULL_DATE_MILLIS
                                )
                            val epgDateStr = FormatterHelper.getDayMonthFormat(item.start * 1000)
                            if (!map.containsKey(toFullSeconds)) {
                                map[toFullSeconds] = arrayListOf()
                            }
                            // an entry whose local date differs from its day bucket goes to the next day
                            if (map.isEmpty() || dateStr.contains(
                                    epgDateStr,
                                    true
                                ) == true
                            ) {
                                map[toFullSeconds]?.add(item)
                            } else {
                                // Bucket toFullSeconds + 1 is created here if no earlier entry
                                // created it.
                                map.getOrPut(toFullSeconds + 1) { arrayListOf() }.add(item)
                            }
                        }
                    }
                    return map
                }

                // Runs on the main thread; the isCancelled check keeps a task cancelled in onStop
                // from touching the fragment.
                override fun onPostExecute(result: HashMap<Long, ArrayList<EPG>>) {
                    if (isCancelled) {
                        return
                    }

                    // createSingleRow recognises the upcoming row by this label containing the
                    // fututre_epg text, and sorts that row ascending.
                    createRows(
                        "${getString(R.string.today)}, ${
                            FormatterHelper.getDayMonthFormat(System.currentTimeMillis())
                        } (${getString(R.string.fututre_epg).lowercase(Locale.getDefault())})",
                        result
                    )

                    setSelectedPosition(0, false)
                }
            }.execute()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        containerRoot = container
        // With a FrameLayout container, the header is added to the container itself; otherwise a
        // new FrameLayout wraps the header and the inflated grid.
        if (container is FrameLayout) {
            container.context?.let { context ->
                infoHeader = EpgInfoTitleView(context, null, 0)
                infoHeader?.visibility = View.GONE
                containerRoot?.addView(infoHeader)
            }
        }

        var root = super.onCreateView(inflater, containerRoot, savedInstanceState)

        if (container !is FrameLayout) {
            val frameLayout = FrameLayout(
                context!!
            )
            context?.let { context ->
                infoHeader = EpgInfoTitleView(context, null, 0)
                infoHeader?.visibility = View.GONE
                frameLayout.addView(infoHeader)
            }
            frameLayout.addView(root)

            root = frameLayout
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gridPadding =
            resources.getDimension(R.dimen.main_menu_categories_padding_top).toInt()
        this.verticalGridView.setPadding(0, gridPadding, 0, gridPadding)
        val lp = this.verticalGridView.layoutParams as ViewGroup.MarginLayoutParams;
        val topMargin =
            resources.getDimensionPixelSize(R.dimen.main_menu_categories_margin_top)
        lp.setMargins(
            resources.getDimensionPixelSize(
                R.dimen.channel_epg_menu_margin_start
            ), topMargin, 0, 0
        );
        this.verticalGridView.setLayoutParams(lp);

        // Views added later are drawn above earlier ones, so the header is brought forward to sit
        // over the grid.
        infoHeader?.bringToFront()

        setExpand(true)
    }

    override fun onStop() {
        // true allows the background loop to be interrupted; the loop also stops at its next
        // isCancelled check.
        loadDataAsyncTask?.cancel(true)
        super.onStop()
    }

    internal fun createRows(selectedDate: String, dateEpgMap: HashMap<Long, ArrayList<EPG>>) {
        mRowsAdapter.clear()
        context?.let { context ->
            var counter: Long = 0
            // The upcoming row always gets counter 0. Removing its key afterwards changes the
            // caller's map and leaves only day keys for the loop.
            createSingleRow(selectedDate, dateEpgMap[NEXT_MILLIS] ?: arrayListOf(), counter)
            dateEpgMap.remove(NEXT_MILLIS)

            // Descending keys put the newest day first, with counter values 1, 2 and so on.
            for (item in dateEpgMap.keys.sortedDescending()) {
                counter++
                val dateStr =
                    TimeUtil.getDayDateMonth(context, item * TRANSFORM_TO_FULL_DATE_MILLIS)
                val list = dateEpgMap[item] ?: arrayListOf()
                createSingleRow(dateStr, list, counter)
            }
        }
    }

    private fun createSingleRow(dateStr: String, list: ArrayList<EPG>, revertCounter: Long) {
        context?.let { context ->
            var sortedList = if (dateStr.contains(
                    context.getString(R.string.fututre_epg),
                    true
                ) == true
            ) {
                // Upcoming entries run oldest first, while past-day rows run newest first.
                list.sortedBy { it.start * 1000 }
            } else {
                list.sortedByDescending { it.start * 1000 }
            }
            // An empty list creates no row, so the counter values of the rows that are created can
            // have gaps.
            if (sortedList.isEmpty()) {
                return
            }

            val filteredList = sortedList.toList()
            // The header is shown only when the first day row (counter 1) has entries.
            if (revertCounter == 1L && filteredList.isNotEmpty()) {
                infoHeader?.visibility = View.VISIBLE
            }

            createRow(dateStr, filteredList, revertCounter)
        }
    }

    fun loadData() {
        onLoadFromDBFinished(selectedChannelId)
    }

    fun reset() {
        mRowsAdapter.clear()
        // -1 leaves no row selected until loadData builds new rows.
        setSelectedPosition(-1, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Removes the header that onCreateView added to the container, along with any other
        // children.
        containerRoot?.removeAllViews()
    }
}
