/*
 * Clears the programme's reminder flag, then posts UpdateEpgReminder with that programme on the
 * default EventBus.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

import org.greenrobot.eventbus.EventBus

internal class ReminderCancelAction(private val currentEpg: EPG): () -> Unit {

    override fun invoke() {
        currentEpg.isHasReminder = false
        EventBus.getDefault().post(UpdateEpgReminder(currentEpg))
    }
}
