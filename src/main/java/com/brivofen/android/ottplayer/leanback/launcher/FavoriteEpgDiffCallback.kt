/*
 * Matches favorite EPG entries by channel id, start and stop, and rebinds a matched entry only
 * when its reminder flag changes.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.leanback.widget.DiffCallback

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class FavoriteEpgDiffCallback : DiffCallback<EPG>() {
    override fun areItemsTheSame(oldItem: EPG, newItem: EPG): Boolean {
        return oldItem.chan_id == newItem.chan_id &&
                oldItem.start == newItem.start &&
                oldItem.stop == newItem.stop
    }

    override fun areContentsTheSame(oldItem: EPG, newItem: EPG): Boolean {
        // Changes to other fields of a matched entry are not redrawn.
        return oldItem.isHasReminder == newItem.isHasReminder
    }
}
