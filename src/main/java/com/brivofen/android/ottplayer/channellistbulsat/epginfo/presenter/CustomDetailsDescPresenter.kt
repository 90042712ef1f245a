/*
 * Shows the details of one EPG programme: titles, day and date, rating, time span, genre line, and
 * country/year/actors line. createRowViewHolder keeps the holder it last inflated in vh.
 * updateData writes into that stored holder, whether it is called from onBindRowViewHolder with a
 * DetailsRow's epg or called directly. Programme start and stop values are multiplied by 1000
 * before they go to the time formatters.
 */
package com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.RowPresenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.DetailsRow
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.views.RatingView
import java.util.Locale

class CustomDetailsDescPresenter : RowPresenter() {
    /**
     * Only the most recently created holder is kept; updateData always writes here, not into the
     * holder passed to onBindRowViewHolder.
     */
    var vh: ViewHolder?=null

    init {
        // No header view is created for these rows.
        headerPresenter = null
    }

    class ViewHolder(view: View) : RowPresenter.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.channel_list_seek_title)
        val dayAndDate: TextView = view.findViewById(R.id.channel_list_seek_day_and_date)
        val ratingView: RatingView = view.findViewById(R.id.channel_list_seek_rating)
        val time: TextView = view.findViewById(R.id.channel_list_seek_time)
        val titleHighlight: TextView = view.findViewById(R.id.channel_list_seek_title_highlight)
        val genre: TextView = view.findViewById(R.id.channel_list_seek_ganr)
        val countryAndYear: TextView = view.findViewById(R.id.channel_list_seek_country_actors)
    }


    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        vh = ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.channel_list_seek_epg_desc, parent, false)
        )
        return vh!!
    }

    fun updateData(epg: EPG?, ctx: Context?) {
        // If no holder exists yet or epg is null, nothing changes and the views keep their
        // previous content.
        if (vh != null && epg != null) {
            vh!!.title.text = epg.originalTitle
            val date =
                FormatterHelper.getDayMonthFormatShort(epg.start * 1000)
            var dayOfWeek: String? = ""
            if (ctx != null)
                dayOfWeek =
                    TimeUtil.getDayOfWeek(ctx, epg.start * 1000)
            // Without a context, the day part is an empty string, so the text starts with a space
            // and the bullet before the date.
            vh!!.dayAndDate.text = "${dayOfWeek?.uppercase(Locale.getDefault())} \u2022 $date"
            // The overall rating is halved, e.g. 7.0 becomes 3.5; a missing rating counts as 0.0.
            var rating = epg.rating?.overall?.div(2)
            rating = if (rating != null) {
                rating
            } else {
                0.0
            }
            // A rating of zero or below hides the rating view instead of setting a value.
            if (rating > 0) {
                vh!!.ratingView.setRating(rating)
            } else {
                vh!!.ratingView.visibility = View.GONE
            }

            vh!!.time.text = updateTime(epg.start, epg.stop, ctx)
            vh!!.titleHighlight.text = epg.title

            // The context comes from the time view, so this step works even when ctx is null.
            EPGInfoUtil.setTextOrHide(
                EPGInfoUtil.getCategroiesTextPlusSeasonsAndAgeRest(
                    vh!!.time.context,
                    epg,
                    " \u2022 "
                ), vh!!.genre
            )
            val countryYearAndActors =
                EPGInfoUtil.getCountryYearAndActorsAsText(ctx!!, epg, " \u2022 ")
            vh!!.countryAndYear.text = countryYearAndActors
            // INVISIBLE rather than GONE, so the empty line still takes up its space in the
            // layout.
            vh!!.countryAndYear.visibility =
                if (countryYearAndActors.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun updateTime(
        start: Long?,
        stop: Long?,
        ctx: Context?
    ): String {
        // Any missing value gives an empty string; otherwise both HH:mm strings fill
        // duration_format.
        return if (start != null && stop != null && ctx != null) {
            val startString = TimeUtil.formatDateHHmm(start * 1000)
            val endString = TimeUtil.formatDateHHmm(stop * 1000)
            String.format(
                ctx.getString(R.string.duration_format),
                startString,
                endString
            )
        } else {
            ""
        }
    }

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder?, item: Any?) {
        // Items that are not a DetailsRow give a null epg, so updateData leaves the views as they
        // were.
        val currentProgram = (item as? DetailsRow)?.epg
        updateData(currentProgram, vh?.view?.context)
    }

    /**
     * Removes the default select effect in Leanback details.
     *
     * @return false to prevent default
     */
    override fun isUsingDefaultSelectEffect(): Boolean {
        return false
    }
}
