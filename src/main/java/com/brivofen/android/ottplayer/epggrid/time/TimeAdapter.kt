/*
 * Binds the time-ruler row of the EPG grid: the base adapter holds the TimeRange list, and each
 * item is shown in a TimeViewHolder built from the item_time_range layout.
 */
package com.brivofen.android.ottplayer.epggrid.time

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseEpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder

class TimeAdapter(data: List<TimeRange>) : BaseEpgGridAdapter<TimeRange>(data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<TimeRange> {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // parent's layout params still apply.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_time_range, parent, false)
        return TimeViewHolder(view)
    }

}
