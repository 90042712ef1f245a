/*
 * Clears the reminder flag on the held EPG, then posts UpdateEpgReminder with that same object on
 * the default EventBus, so subscribers read the flag already cleared.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import org.greenrobot.eventbus.EventBus

private class DisableEpgReminder(private val epg: EPG) : () -> Unit {
    override fun invoke() {
        epg.isHasReminder = false
        EventBus.getDefault().post(UpdateEpgReminder(epg))
    }
}
