/*
 * Keeps reminder alerts for EPG programmes running. Reminders live behind IDBManager, and a
 * main-looper Handler re-runs checkForReminder at the next check time, which is
 * REMINDER_DELAY_SECONDS before a reminder's startTime. When the closest reminder's programme is
 * five or fewer minutes away, the handler on top of the registered stack is alerted. setReminder
 * and handleReminderClick add reminders after looking for one at the same start, and each insert
 * reschedules the check. snoozeReminder moves or deletes a reminder and posts its own check, while
 * releaseReminderTask drops every posted check.
 */
package com.brivofen.android.ottplayer.reminder

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.newReminderConflictDialog
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Stack

//seconds before a programme start at which its reminder check runs; also the snooze length
private const val REMINDER_DELAY_SECONDS = 300L //5 minutes

object ReminderHelper {
    /**
     * onReminderAdded gets the inserted model; onReminderConflict gets the reminder already stored
     * at the same start, and nothing is inserted in that case.
     */
    interface SetReminderCallback {
        fun onReminderAdded(reminder: ReminderModel)
        fun onReminderConflict(reminder: ReminderModel)
    }

    /**
     * Deletion runs first, so checkForReminder queries what remains after reminders expired at the
     * current server time are removed.
     */
    fun triggerReminderChecks(database: IDBManager) {
        database.deleteExpiredReminders(ServerTimeHelper.getCurrentTimeInSecconds())
        checkForReminder(database)
    }

    internal fun checkForReminder(database: IDBManager) {
        database.getClosestReminder(ServerTimeHelper.getCurrentTimeInSecconds()) {
            // With no reminders nothing is scheduled, and a check already pending is left in
            // place.
            if (it.isEmpty())
                return@getClosestReminder

            var nextReminderTime : Long? = null

            val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()

            val closestReminder = it[0]
            // Both times are floored to whole minutes before subtracting, e.g. epgStartTime 1000 s
            // and current time 700 s give 16 - 11 = 5, which fires; a start already passed gives a
            // negative count, which also fires.
            val minutesTillEpgStart = (closestReminder.epgStartTime / 60) - (currentTime / 60)

            // The alert decision uses epgStartTime, while every scheduled time is computed from
            // startTime. A reminder further off gets its own check REMINDER_DELAY_SECONDS before
            // startTime; a reminder that fires with no second entry leaves nothing new scheduled.
            if (minutesTillEpgStart <= 5) {
                //fire reminder alert
                getCurrentHandler()?.onEpgStartSoon(closestReminder,minutesTillEpgStart)

                //check if there is another reminder to schedule
                if (it.size > 1)
                    // The next reminder's check time may already be past, in which case the delay
                    // below is clamped to 50 ms; it is never before the minute in which the
                    // closest reminder leaves the query, so that one does not fire again.
                    nextReminderTime = maxOf(it[1].startTime - REMINDER_DELAY_SECONDS, closestReminder.startTime + 60)
            }else
                nextReminderTime = closestReminder.startTime - REMINDER_DELAY_SECONDS

            // e.g. a nextReminderTime of 1300 s at server time 1000 s gives a delay of 300000 ms.
            nextReminderTime?.let { nextReminderTime ->
                var millisecondsUntilCheck = (nextReminderTime - ServerTimeHelper.getCurrentTimeInSecconds()) * 1000

                //cap at minimum check time of 50 ms
                if (millisecondsUntilCheck <= 50) millisecondsUntilCheck = 50
                // Each call replaces the check scheduled by the previous call, so only one
                // scheduled check stays pending until releaseReminderTask clears it.
                pendingReminderCheck?.let { reminderTimeHandler.removeCallbacks(it) }
                // The runnable captures the same IDBManager, so every rescheduled check queries
                // the same database.
                val check = Runnable { checkForReminder(database) }
                pendingReminderCheck = check
                reminderTimeHandler.postDelayed(check, millisecondsUntilCheck)
            }
        }
    }

    // Moves closest reminder by REMINDER_DELAY_SECONDS
    fun snoozeReminder(reminder: ReminderModel, database: IDBManager) {
        //if reminder (re)start time is later than the end time - delete it
        if ((reminder.endTime) <= (ServerTimeHelper.getCurrentTimeInSecconds() + REMINDER_DELAY_SECONDS)) {
            deleteReminder(reminder.channelId,reminder.epgStartTime,database)
            return
        }

        val secondsUntilCheck : Long

        // A reminder whose startTime has passed is stored with a new time REMINDER_DELAY_SECONDS
        // ahead; one still in the future keeps its time and is checked when startTime arrives.
        if (reminder.startTime <= ServerTimeHelper.getCurrentTimeInSecconds()) {
            database.snoozeReminder(reminder,ServerTimeHelper.getCurrentTimeInSecconds() + REMINDER_DELAY_SECONDS)
            secondsUntilCheck = REMINDER_DELAY_SECONDS
        }else
            secondsUntilCheck = reminder.startTime - ServerTimeHelper.getCurrentTimeInSecconds()

        // This check is not stored in pendingReminderCheck, so checkForReminder does not cancel
        // it; only releaseReminderTask removes it.
        reminderTimeHandler.postDelayed({
            checkForReminder(database)
        }, secondsUntilCheck * 1000)
    }

    fun setReminder(item: EPG, override: Boolean,
                    context: Context,
                    callback: SetReminderCallback? = null) {
        // A programme without channel id or title returns here without calling either callback.
        val channelId = item.chan_id ?: return
        val epgTitle = item.title ?: return
        val start = item.start
        val stop = item.stop
        val newReminder = ReminderModel(0,
                channelId,
                start, start,
                stop, epgTitle)
        // override skips the lookup of a stored reminder at the same start and inserts at once.
        if (override) {
            insertReminderAndNotify(context, newReminder, callback)
        } else {
            DBManager.getInstance(context).getReminderAt(start) { conflictingReminder ->
                if (conflictingReminder != null) {
                    callback?.onReminderConflict(conflictingReminder)
                } else {
                    insertReminderAndNotify(context, newReminder, callback)
                }
            }
        }
    }

    fun handleReminderClick(currentEpg: EPG, activity: FragmentActivity,
                                    onReminderAdded: (() -> Unit)? = null,
                                    onReminderRemoved: (() -> Unit)? = null) {
        // Works as a toggle: a programme already marked as having a reminder has it deleted by
        // channel id (empty string when chan_id is null) and start; otherwise one is added.
        if (currentEpg.isHasReminder) {
            //remove
            deleteReminder(currentEpg.chan_id ?: "", currentEpg.start,
                    DBManager.getInstance(activity))
            ToastUtil.showStyledToastMessage(activity,
                    activity.getString(R.string.reminder_removed))
            onReminderRemoved?.invoke()
        } else {
            setReminder(currentEpg, false, activity,
                    object : ReminderHelper.SetReminderCallback {
                        override fun onReminderAdded(reminder: ReminderModel) {
                            ToastUtil.showStyledToastMessage(activity,
                                    activity.getString(R.string.reminder_added))
                            onReminderAdded?.invoke()
                        }

                        override fun onReminderConflict(reminder: ReminderModel) {
                            // Confirming the dialog repeats setReminder with override true, so the
                            // inner object's conflict callback is never reached and stays empty.
                            newReminderConflictDialog(reminder.title) {
                                setReminder(currentEpg, true, activity,
                                        object : SetReminderCallback {
                                            override fun onReminderAdded(reminder: ReminderModel) {
                                                ToastUtil.showStyledToastMessage(activity,
                                                        activity.getString(R.string.reminder_added))
                                                onReminderAdded?.invoke()
                                            }

                                            override fun onReminderConflict(reminder: ReminderModel) {}

                                        })
                            }.show(activity.supportFragmentManager, "CONFLICT_REMINDER_DIALOG")
                        }
                    })
        }
    }

    /**
     * Only removes the stored row; no check is rescheduled here.
     */
    fun deleteReminder(channelId: String, epgStartTime: Long, database: IDBManager) {
        database.deleteReminder(channelId,epgStartTime)
    }

    /**
     * Only the top of this stack receives alerts, so the last handler registered wins.
     */
    private val handlers = Stack<IReminderHandler>()
    /**
     * Bound to the main looper, so every reminder check runs on the main thread.
     */
    internal val reminderTimeHandler = Handler(Looper.getMainLooper())
    /**
     * The check last posted by checkForReminder, kept so the next call can cancel it.
     */
    private var pendingReminderCheck: Runnable? = null
    fun reggisterAlarmHandler(handler: IReminderHandler) {
        handlers.push(handler)
    }

    /**
     * Pops whichever handler is on top, not a chosen one, and does nothing when the stack is
     * empty.
     */
    fun unRegisterLastAlarmHandler() {
        if (handlers.empty()) return
        handlers.pop()
    }

    fun releaseReminderTask(){
        // Passing null removes every posted runnable, snooze checks included.
        reminderTimeHandler.removeCallbacksAndMessages(null)
    }

    internal fun getCurrentHandler(): IReminderHandler? {
        return if (handlers.isNotEmpty()) {
            handlers.peek()
        } else null
    }

    internal fun insertReminderAndNotify(context: Context, reminderModel: ReminderModel,
                                         callback: SetReminderCallback?) {
        // The insert is issued before the recheck, so the closest-reminder query can include the
        // new reminder.
        DBManager.getInstance(context).insertReminder(reminderModel)
        callback?.onReminderAdded(reminderModel)
        //updates the reminder check, since a new reminder is set
        checkForReminder(DBManager.getInstance(context))
    }
}
