/*
 * Tells the leanback diff which archive home items to keep or rebind: EPG entries match on channel
 * and time span, StaticEpgObject pairs never match, and any other pair counts as the same item.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.leanback.widget.DiffCallback

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.model.StaticEpgObject

class ArchiveHomeEpgDiffCallback : DiffCallback<Any>() {
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
        return if (oldItem is EPG && newItem is EPG) {
            oldItem.chan_id == newItem.chan_id && oldItem.start == newItem.start && oldItem.stop == newItem.stop
        } else if (oldItem is StaticEpgObject && newItem is StaticEpgObject) {
            false
        } else {
            true
        }
    }

    /**
     * Only EPG pairs with equal reminder flags skip rebinding.
     */
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
        if (oldItem is EPG && newItem is EPG) {
            return oldItem.isHasReminder == newItem.isHasReminder
        }

        return false
    }
}
