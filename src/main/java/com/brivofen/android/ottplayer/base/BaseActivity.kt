/*
 * Base activity that forces high density on 1920x1080 screens, finishes itself on the kill-app
 * broadcast, swallows certain remote key presses, shows reminder prompts, and runs an inactivity
 * shutdown. Every dispatched key event restarts a three-hour countdown on the main looper. When
 * that countdown fires, a warning dialog opens and a chain of one-second Timer tasks counts from
 * 60 down to 0, then launches the shutdown intent. A key press in the dialog, or onPause, cancels
 * the chain. The hasReminderDialod flag keeps more than one reminder dialog from opening at a
 * time.
 */
package com.brivofen.android.ottplayer.base

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.dialogfragments.ReminderDialogFragment
import com.brivofen.android.ottplayer.reminder.IReminderHandler
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.LogUtils
import com.brivofen.android.ottplayer.utils.openMenu
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Timer
import java.util.TimerTask

/**
 * Inactivity mechanism - we use a timer that is reset every time a key event is dispatched to the activity.
 */
abstract class BaseActivity : FragmentActivity(), IReminderHandler {
    /**
     * Seconds elapsed in the shutdown countdown, from 0 to 61; it is read and written only while
     * holding the activity's monitor.
     */
    private var countdownSecondsPassed = 0
    private var shutDownTimer: Timer? = null
    /**
     * The only task allowed to act; a task that no longer finds itself stored here exits, which is
     * how cancellation stops an already queued run.
     */
    private var shutDownTimerTask: TimerTask? = null
    private var inactivityDialog: Dialog? = null
    private var inactivityTimer: Handler? = Handler(Looper.getMainLooper())

    private val receiver = ShutdownReceiver()
    /**
     * True while a reminder dialog is open; each of the dialog's callbacks clears it.
     */
    internal var hasReminderDialod = false

    init {
        // This runs in the constructor because applyOverrideConfiguration must be called before
        // the activity's resources are first accessed.
        val windowManager = BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        // Only an exact 1920x1080 real display gets the override, and only if its density is not
        // DENSITY_HIGH; for example, 1920x1080 at 320 dpi becomes 240 dpi, while 1280x720 is left
        // unchanged.
        if (displayMetrics.widthPixels == 1920 && displayMetrics.heightPixels == 1080) {
            if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_HIGH) {
                val configuration = Configuration()
                configuration.setToDefaults()

                // The override sets only densityDpi, so updateFrom changes just that field of the
                // default configuration.
                val override = Configuration()
                override.densityDpi = DisplayMetrics.DENSITY_HIGH
                configuration.updateFrom(override)

                this.applyOverrideConfiguration(configuration)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so the receiver stays registered for the
        // activity's whole created lifetime.
        registerReceiver(receiver, IntentFilter(KILL_APP_BROADCAST))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        // onPause removes the pending warning, so each resume re-arms the three-hour timer.
        setInactivityTimer()
        ReminderHelper.reggisterAlarmHandler(this)
        ReminderHelper.triggerReminderChecks(DBManager.getInstance(this))
    }

    override fun onPause() {
        super.onPause()
        cancelShutDownTimer()
        ReminderHelper.unRegisterLastAlarmHandler()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        event ?: return false

        // Subclasses opt in through shouldUseDefaultOpenMenu; otherwise key-up handling is left to
        // the framework.
        if (!shouldUseDefaultOpenMenu()) return super.onKeyUp(keyCode, event)

        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU, 165, 185 -> openMenu(this, "open_categories")
            KeyEvent.KEYCODE_SEARCH -> openMenu(this, "open_search")
            184, KeyEvent.KEYCODE_GUIDE -> openMenu(this, "open_epg_grid")
            204 -> openMenu(this, "open_subs")
            KeyEvent.KEYCODE_SETTINGS, 183 -> openMenu(this, "open_settings")
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> openMenu(this, "open_audio")
            186 -> openMenu(this, "open_channel_list")
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // This runs before the null check, so every dispatched event, including a null one,
        // restarts the inactivity countdown.
        resetInactivityTimer()

        event ?: return false

        val keyCode = event.keyCode

        // Down events for these codes are consumed so the framework never acts on them, while
        // their up events still pass to super and can reach onKeyUp.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_SEARCH,
                165,
                172, 183, 184,
                176,
                185,
                204,
                186,
                222 -> return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    protected open fun finishActivity() {
        finish()
    }

    override fun onEpgStartSoon(reminder: ReminderModel, minutesToStart: Long) {
        val channel = ChannelController.getCurrentChannel()
        val dbManager = DBManager.getInstance(applicationContext)


        // Example: a reminder for the playing channel with 5 minutes left is snoozed, and one with
        // 1 minute or less is deleted; neither case shows a dialog.
        if (reminder.channelId == channel?.id) {

            // The reminder belongs to the channel playing right now.
            if (minutesToStart > 1) {
                // The channel is currently playing, snooze the reminder.
                ReminderHelper.snoozeReminder(reminder, dbManager)

            } else if (minutesToStart <= 1) {
                // 1 Minute or lesser left, get rid of this reminder.
                ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
            }
        } else {
            // A new fragment and new listeners are built on every call, but the fragment is shown
            // only when no reminder dialog is open, so a reminder that arrives meanwhile is not
            // shown.
            val fragment = ReminderDialogFragment.newInstance(reminder.title, minutesToStart)
            fragment.apply {
                onPlayChannelClick = {
                    playChannel(reminder.channelId)
                    ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
                    hasReminderDialod = false
                }

                onSnoozeClick = {
                    ReminderHelper.snoozeReminder(reminder, dbManager)
                    hasReminderDialod = false
                }

                onDismissListener = {
                    ToastUtil.showStyledToastMessage(this@BaseActivity, this@BaseActivity.getString(R.string.reminder_removed))
                    ReminderHelper.deleteReminder(reminder.channelId, reminder.epgStartTime, dbManager)
                    hasReminderDialod = false
                }

                if (!hasReminderDialod) {
                    show(supportFragmentManager, TAG_REMINDER_DIALOG)
                    hasReminderDialod = true
                }
            }
        }
    }

    protected open fun playChannel(chanId: String) {
        finish()
        playEpg(this@BaseActivity, chanId)
    }

    private fun setInactivityTimer() {
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours, which fits in an Int before
        // widening.
        val triggerTime = (3 * 60 * 60 * 1000).toLong()
        inactivityTimer?.postDelayed({ showInactivityWarning() }, triggerTime)
    }

    private fun resetInactivityTimer() {
        // Removing every queued message on this handler keeps at most one warning pending.
        inactivityTimer?.removeCallbacksAndMessages(null)
        setInactivityTimer()
    }


    fun updateInactivityTime(newTime: String) {
        // This is called from the Timer thread in ShutDownTimerTask, so the view update is posted
        // to the UI thread.
        runOnUiThread {
            val tv = inactivityDialog?.findViewById(R.id.tv_inactivity_dialog_time_remaining) as TextView
            tv.text = newTime
        }
    }

    private fun showInactivityWarning() {
        runOnUiThread {
            // The warning can fire after the activity has started finishing; in that case no
            // dialog is built.
            if (isFinishing) return@runOnUiThread
            inactivityDialog = Dialog(this)
            inactivityDialog?.setContentView(R.layout.inactivity_waring_layout)
            inactivityDialog?.setTitle(R.string.inactivity_warning_title)

            // The safe cast leaves btn null if the layout has no such button, in which case the
            // focus request is skipped.
            val btn = inactivityDialog?.findViewById(R.id.inactivity_button_cancel) as? Button
            btn?.requestFocus()

            // Any key pressed in the dialog dismisses it, stops the countdown and restarts the
            // three-hour timer; returning true consumes the key.
            inactivityDialog?.setOnKeyListener { _, _, _ ->
                runOnUiThread {
                    inactivityDialog?.dismiss()
                    cancelShutDownTimer()
                    resetInactivityTimer()
                }
                true
            }

            inactivityDialog?.show()
            // The first countdown step runs one second after the dialog appears.
            startShutDownTimer()
        }
    }

    private fun startShutDownTimer() {
        shutDownTimer = Timer()
        shutDownTimerTask = ShutDownTimerTask()
        shutDownTimer?.schedule(shutDownTimerTask, 1000)
    }

    private fun cancelShutDownTimer() {
        // This holds the same monitor as ShutDownTimerTask.run, so a task that is running either
        // finishes its step first or sees the nulled task field and stops.
        synchronized(this) {
            countdownSecondsPassed = 0
            shutDownTimerTask?.cancel()
            shutDownTimerTask = null
            shutDownTimer?.cancel()
            shutDownTimer?.purge()
        }
        // This also clears a pending warning, which is why pausing leaves nothing scheduled.
        inactivityTimer?.removeCallbacksAndMessages(null)
    }

    /**
     * Each run schedules its successor on a new Timer one second later, which forms the countdown
     * chain.
     */
    private inner class ShutDownTimerTask : TimerTask() {
        override fun run(): Unit = synchronized(this@BaseActivity) {
            if (shutDownTimerTask !== this@ShutDownTimerTask) return@synchronized
            // Trace: the runs at counts 0 through 60 show 60 down to 0, and the run at 61 launches
            // shutdown about 62 seconds after the dialog opened; that run schedules no successor.
            if (countdownSecondsPassed != 61) {
                updateInactivityTime((60 - countdownSecondsPassed).toString())
                countdownSecondsPassed += 1
                shutDownTimer = Timer()
                shutDownTimerTask = ShutDownTimerTask()
                shutDownTimer?.schedule(shutDownTimerTask, 1000)
            } else {
                // A failed launch is only logged, and the countdown chain ends there.
                try {
                    val shutdownIntent = Intent(INTENT_SHUTDOWN)
                    shutdownIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(shutdownIntent)
                } catch (e: Exception) {
                    LogUtils.LOGD("exception ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Defaults to false, so the menu mapping in onKeyUp is off unless a subclass enables it.
     */
    protected open fun shouldUseDefaultOpenMenu() = false

    inner class ShutdownReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == KILL_APP_BROADCAST) {
                // finishActivity is open, so subclasses decide what the broadcast does; by default
                // it calls finish.
                finishActivity()
            }
        }

    }
}
