/*
 * Shows a TimeRange as a formatted HH:mm label, so each row displays the hour where its slot
 * begins.
 */
package com.brivofen.android.ottplayer.epggrid.time

import android.view.View
import android.widget.TextView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.utils.TimeUtil

class TimeViewHolder(view: View) : BaseViewHolder<TimeRange>(view) {
    override fun onBind(model: TimeRange) {
        // startTime is handed to TimeUtil unchanged, so its unit must be whatever formatDateHHmm
        // expects.
        val startHour = TimeUtil.formatDateHHmm(model.startTime)
        itemView.findViewById<TextView>(R.id.startHourTextView).text = startHour
    }
}
