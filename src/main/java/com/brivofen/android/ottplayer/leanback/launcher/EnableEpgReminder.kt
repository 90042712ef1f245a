/*
 * Sets the reminder flag on the held EPG to true, then posts UpdateEpgReminder with that object on
 * the default EventBus, so subscribers see it set.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import org.greenrobot.eventbus.EventBus

private class EnableEpgReminder(private val epg: EPG) : () -> Unit {
    override fun invoke() {
        epg.isHasReminder = true
        EventBus.getDefault().post(UpdateEpgReminder(epg))
    }
}
