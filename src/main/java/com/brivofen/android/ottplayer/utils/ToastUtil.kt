/*
 * Shows throttled toasts and a small bottom-corner dialog that collects a channel number typed on
 * the number keys. All state lives in this singleton: toastTimestamp throttles every toast, and
 * channelMenuNumberDialog with selectedChannelNumber hold the one open number dialog.
 * showRectangularDialogChangingText styles the window before show, then sizes it and restyles its
 * message after show; dismissDialog clears both.
 */
package com.brivofen.android.ottplayer.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.DPadKeyHelper

object ToastUtil {
    var toastTimestamp: Long = 0
    var toastDuration = 2000
    var channelMenuNumberDialog: AlertDialog? = null

    var channelDialogX = 100
    var channelDialogY = 40
    var channelDialogHeight = 100
    var channelDialogWidth = 280

    var selectedChannelNumber = ""

    @JvmOverloads
    fun showStyledToastMessage(context: Context, message: String, style: Int = Typeface.NORMAL) {
        // Toasts are dropped, not queued: after one at 10,000 ms, a call at 11,500 ms is skipped
        // and one at 12,001 ms is shown.
        if (System.currentTimeMillis() - toastTimestamp > toastDuration) {
            toastTimestamp = System.currentTimeMillis()
            val spannableString = SpannableString(message).apply {
                if (style != Typeface.NORMAL) setSpan(StyleSpan(style), 0, length, 0)
            }
            Toast.makeText(context, spannableString, Toast.LENGTH_SHORT).show()
        }
    }

    fun showRectangularDialogChangingText(message: String, context: Context) {
        selectedChannelNumber = message
        channelMenuNumberDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .create()

        modifyAlertDialogLayout(context, channelMenuNumberDialog)
        channelMenuNumberDialog?.apply {
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && DPadKeyHelper.isNumberKeyEvent(keyCode)) {
                    // Digits are appended only while the text is shorter than
                    // ChannelController.maxDigitsInChannelNumber; further presses leave it
                    // unchanged.
                    if (selectedChannelNumber.length < ChannelController.maxDigitsInChannelNumber) {
                        // KEYCODE_0 to KEYCODE_9 are consecutive, so the difference is the digit
                        // itself.
                        val number = (keyCode - KeyEvent.KEYCODE_0).toString()
                        selectedChannelNumber += number
                        channelMenuNumberDialog?.setMessage(selectedChannelNumber)
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's default key handling
                // still runs.
                false
            }
        }
        channelMenuNumberDialog?.show()
        // Sizes the shown window in pixels.
        channelMenuNumberDialog?.window?.setLayout(
            channelDialogWidth,
            channelDialogHeight
        )

        modifyAlertDialogTextView(channelMenuNumberDialog)
    }

    private fun modifyAlertDialogLayout(
        context: Context,
        channelMenuNumberDialog: AlertDialog?
    ) {
        // x and y are pixel offsets from the bottom-start corner set by gravity.
        with(channelMenuNumberDialog?.window?.attributes) {
            this?.gravity = Gravity.BOTTOM or Gravity.START
            this?.x = channelDialogX
            this?.y = channelDialogY
        }

        channelMenuNumberDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        channelMenuNumberDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        channelMenuNumberDialog?.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(context, R.color.channel_row_background_selected))
        )
    }

    private fun modifyAlertDialogTextView(
        channelMenuNumberDialog: AlertDialog?
    ) {
        // The message view is looked up after show, once the dialog has built its content.
        val dialogTextView = channelMenuNumberDialog?.findViewById<TextView>(android.R.id.message)
        dialogTextView?.gravity = Gravity.CENTER
        dialogTextView?.setPadding(0, 0, 0, 0)
        dialogTextView?.textSize = 20f
        dialogTextView?.setScroller(null)
        dialogTextView?.setTextColor(ContextCompat.getColor(dialogTextView.context, R.color.white))
    }

    /**
     * With no open dialog this only clears the typed number.
     */
    fun dismissDialog() {
        selectedChannelNumber = ""
        channelMenuNumberDialog?.dismiss()
        channelMenuNumberDialog = null
    }
}
