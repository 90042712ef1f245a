package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

import org.greenrobot.eventbus.EventBus

private class ReminderSetAction(private val currentEpg: EPG) : () -> Unit {

    /**
     * The flag is set before posting, so subscribers receive the already updated EPG instance.
     */
    override fun invoke() {
        currentEpg.hasReminder = true
        EventBus.getDefault().post(UpdateEpgReminder(currentEpg))
    }
}
