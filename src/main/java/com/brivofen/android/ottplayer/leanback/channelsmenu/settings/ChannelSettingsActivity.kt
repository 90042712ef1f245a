/*
 * Shows one channel-settings screen chosen by the integer extra "settings_main": a reorder,
 * visibility or locked grid, or a logout confirmation dialog. For the grid cases, the screen's
 * title and instruction text are filled in, and the grid is added to the settings container. The
 * instruction text is a spannable string with a bold OK label. viewToOpen, set in onCreate, is
 * what dispatchKeyEvent inspects, so key handling only changes when the reorder grid is open.
 * While that grid is in reorder mode, digits go to a delayed direct-choice handler and other keys
 * are rate-limited against lastPerformesClick; outside reorder mode only up and down are
 * rate-limited.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import com.brivofen.android.ottplayer.CHANNEL_SETTINGS
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.LoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

/**
 * Activity that allows user to adjust channel-specific settings like order, visibility or
 * locked status
 */
class ChannelSettingsActivity : LeanbackActivity() {
    /**
     * Holds the grid built in onCreate; it stays null in the dialog case, so dispatchKeyEvent then
     * falls through to default handling.
     */
    var viewToOpen: View? = null
    /**
     * Time in ms of the last key event let through by the throttles; up/down scrolling and reorder
     * mode share it, so one window spans both.
     */
    var lastPerformesClick = 0L
    /**
     * Main-thread handler used only for the delayed number selection; each digit clears it, so
     * only the last pending callback runs.
     */
    private var selectByNumberChannelMenuHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * The feature that is shown in the settings activity is defined with the help of an Intent
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //Firebase performance report
        val trace = FirebasePerformance.startTrace(CHANNEL_SETTINGS);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // A missing extra gives 0, which lands in the else branch; for example, 2 opens the
        // visibility grid and 10 leaves viewToOpen null.
        val settingToShow = intent.getIntExtra("settings_main", 0)
        when (settingToShow) {
            1  -> viewToOpen = startChannelReorderState()
            2  -> viewToOpen = startChannelVisibilityState()
            3  -> viewToOpen = startChannelLockedState()
            10 -> showCustomDialog()
            else -> ReorderChannelsGridView(this)
        }
        // Only the three grid cases produce a view, so nothing is added for the dialog or the else
        // branch.
        viewToOpen?.run {
            this@ChannelSettingsActivity.findViewById<FrameLayout>(R.id.settings_activity_container).addView(this)
        }
        trace.stop();
    }

    /**
     * Start the channel reorder view
     */
    private fun startChannelReorderState(): View {
        // These lookups need the views of activity_settings, so setContentView must already have
        // run.
        findViewById<MontserratTextView>(R.id.settingsInfo)
            .setText(
                getInstructionText(
                    resources?.getString(R.string.settings_reorder_info_text)
                ),
                TextView.BufferType.SPANNABLE
            )
        findViewById<MontserratTextView>(R.id.settingsTitle)
            .setText(
                resources?.getString(R.string.settings_reorder_title_text)
            )
        // The returned view is not attached yet; onCreate adds it to the container.
        return ReorderChannelsGridView(this)
    }

    /**
     * Start the channel visibility view
     */
    private fun startChannelVisibilityState(): View {
        findViewById<MontserratTextView>(R.id.settingsInfo)
            .setText(
                getInstructionText(
                    resources?.getString(R.string.settings_visibility_info_text)
                ), TextView.BufferType.SPANNABLE
            )

        findViewById<MontserratTextView>(R.id.settingsTitle)
            .setText(
                resources?.getString(R.string.settings_visibility_title_text)
            )
        return VisibilityGridView(this)
    }

    /**
     * Start the channel locked view
     */
    private fun startChannelLockedState(): View {
        findViewById<MontserratTextView>(R.id.settingsInfo)
            .setText(
                getInstructionText(
                    resources?.getString(R.string.settings_locked_info_text)
                ),
                TextView.BufferType.SPANNABLE
            )
        findViewById<MontserratTextView>(R.id.settingsTitle)
            .setText(
                resources?.getString(R.string.settings_locked_title_text)
            )
        return LockedGridView(this)
    }

    /**
     * Show the confirmation dialog for logout
     */
    private fun showCustomDialog() {
        val dialog = CustomDialog()
        // Declining hands off to back handling instead of just dismissing, so the screen behind
        // the dialog is left too.
        dialog.negativeClickListener = {
            onBackPressed()
        }
        dialog.positiveClickListener = {
            dialog.dismiss()
            logout()
        }
        // Set the background color of the activity layout to transparent
        val mainLayout = findViewById<ConstraintLayout>(R.id.activity_settings_layout)
        mainLayout.setBackgroundColor(Color.TRANSPARENT)
        // LOGOUT_DIALOG is the tag the fragment is registered under in supportFragmentManager.
        dialog.show(supportFragmentManager,LOGOUT_DIALOG)
    }

    /**
     * Clear the stored login credentials and navigate back to the login page
     */
    internal fun logout() {
        val sharedPreferences = SharedPreferencesHelper.getAppPrefs()
        // Overwrites the stored username with null and the token with an empty string; no other
        // state is reset here.
        SecuredSharedPrefsHelper.putSecureString("loginUsername", null,  this, sharedPreferences)
        SecuredSharedPrefsHelper.putSecureString("login_token", "", this, sharedPreferences)

        // Start the LoginActivity
        val intent = Intent(this, LoginActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an existing LoginActivity in the task gets this intent,
        // and the activities above it are finished instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * Build the instruction text from the press prompt, a bold "OK" label and the
     * info text of the specific view
     *
     * @param infoText
     */
    private fun getInstructionText(infoText: String?): Spannable {
        // The result is the press text, a space, the bold OK label, then infoText; no space is
        // added after OK, so infoText must carry its own.
        val spaceText = resources?.getString(R.string.settings_press)
        val okText: String? = resources?.getString(R.string.ok)

        val span: Spannable = SpannableString(okText)
        val spanBuilder = SpannableStringBuilder()
        spanBuilder.append(spaceText)
        spanBuilder.append(" ")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold style from spreading onto infoText, which is
        // appended right at the span's end.
        spanBuilder.append(span, StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanBuilder.append(infoText)
        return spanBuilder
    }


    /**
     * Override the dispatch of any keyEvent, more specifically the Up and Down
     * keyEvents and disable the automatic scrolling when long pressed
     *
     * @param event
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only the reorder grid gets custom key handling; the visibility and locked grids and the
        // dialog use default dispatch.
        when (viewToOpen) {
            is ReorderChannelsGridView -> {
                val currentView = viewToOpen as ReorderChannelsGridView

                if (currentView.isReorderMode) {
                    // A null event maps to keyCode 0, which is not a digit; digits in reorder mode
                    // skip the time throttle entirely.
                    if (DPadKeyHelper.isNumberKeyEvent(event?.keyCode ?: 0)) return handleNumberEventReorder(event, currentView)
                    // Every other key in reorder mode, Back included, goes through the throttle.
                    return handleEventInReorderMode(event, currentView)
                }
                else if (isUpOrDown(event)) return handleUpOrDownScroll(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleNumberEventReorder(event: KeyEvent?, currentView: ReorderChannelsGridView) : Boolean{
        // Only ACTION_UP acts; ACTION_DOWN returns false without reaching super, so the grid never
        // receives digit keys itself.
        if (event?.action == KeyEvent.ACTION_UP) {
            // Digit keycodes run in order from KEYCODE_0, so for example KEYCODE_5 gives "5".
            val number = (event.keyCode - KeyEvent.KEYCODE_0).toString()
            ToastUtil.showRectangularDialogChangingText(number, this)
            // Clearing first restarts the 1500 ms wait on each digit, so quick presses lead to a
            // single onNumberEvent using whatever ToastUtil.selectedChannelNumber holds when the
            // wait ends.
            selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
            selectByNumberChannelMenuHandler.postDelayed({
                val integer = ToastUtil.selectedChannelNumber
                currentView.onNumberEvent(integer)
                ToastUtil.dismissDialog()
            }, MS_DIRECT_CHOICE_DELAY)
            return true
        }
        return false
    }

    /**
     * Consumes events that arrive under 360 ms after the last one let through; if that was at
     * t=1000, an event at 1200 is dropped, while one at 1400 passes and resets the timestamp. An
     * ACTION_UP that follows its own ACTION_DOWN within 360 ms is therefore swallowed.
     */
    private fun handleUpOrDownScroll(event: KeyEvent?)
            = if (System.currentTimeMillis() - lastPerformesClick < MS_PREFORM_ANIMATION_VERTICAL) true
              else {
                lastPerformesClick = System.currentTimeMillis()
                super.dispatchKeyEvent(event)
              }

    private fun handleEventInReorderMode(event: KeyEvent?, currentView: ReorderChannelsGridView): Boolean {
        val deltaTime = System.currentTimeMillis() - lastPerformesClick
        // The window depends on the event: 800 ms for repeats, 360 ms for up/down and 80 ms
        // otherwise.
        val timeToWait =
            if ((event?.repeatCount ?: 0) > 0) MS_PREFORM_ANIMATION_LONGPRESS
            else if (isUpOrDown(event)) MS_PREFORM_ANIMATION_VERTICAL
            else MS_PREFORM_ANIMATION

        // Because && binds tighter than ||, repeated up/down is always dropped, while other
        // repeated keys pass at most once per 800 ms.
        if ((event?.repeatCount ?: 0) > 0 && isUpOrDown(event)
                || deltaTime < timeToWait) {
            return true // skip long key event
        }
        lastPerformesClick = System.currentTimeMillis()
        // Back is throttled too; when it passes, unsaved order changes are restored and reorder
        // mode ends. It is consumed, so the activity stays open.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            currentView.restoreChannelOrderIfNotSaved()
            currentView.setReorderMode(false)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * A null event passes a null keyCode on to both helper checks.
     */
    private fun isUpOrDown(event: KeyEvent?) = DPadKeyHelper.isDownNavigationEvent(event?.keyCode)
                                            || DPadKeyHelper.isUpNavigationEvent(event?.keyCode)
}
