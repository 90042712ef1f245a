/*
 * Callback that ReminderHelper calls with a due reminder and whole minutes until start.
 */
package com.brivofen.android.ottplayer.reminder

import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

interface IReminderHandler {
    fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long)
}
