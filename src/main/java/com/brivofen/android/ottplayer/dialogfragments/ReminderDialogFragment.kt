/*
 * Shows a reminder for an upcoming program with three choices: play the channel, snooze, or remove
 * the reminder. newInstance puts the title and the minutes until start into the arguments.
 * onCreateView inflates the layout, keeps the go-to and snooze buttons and the message view in
 * fields, and wires each button to its callback followed by dismiss. It then calls update to write
 * the message and focus the go-to button. Callers assign the three public lambdas after
 * construction, and cancelling the dialog also runs onDismissListener, the same callback the
 * cancel button uses.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

private const val KEY_MINUTES_TO_PROGRAM_START = "KEY_MINUTES_TO_PROGRAM_START"
private const val KEY_PROGRAM_TITLE = "KEY_PROGRAM_TITLE"

class ReminderDialogFragment : DialogFragment() {

    /**
     * These are kept in fields because update, called at the end of onCreateView, needs the
     * message view and the go-to button.
     */
    private var goToButton: Button? = null
    private var snoozeButton: Button? = null
    private var messageTv: TextView? = null

    var onPlayChannelClick: (()->Unit)? = null
    var onSnoozeClick: (()->Unit)? = null
    var onDismissListener:(()->Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.reminder_dialog_fragment, container, false)
        goToButton = view.findViewById(R.id.reminder_dialog_btn_go_to)
        snoozeButton = view.findViewById(R.id.reminder_dialog_btn_snooze)
        val cancelButton: Button = view.findViewById(R.id.reminder_dialog_btn_cancel)
        messageTv = view.findViewById<MontserratTextView>(R.id.reminder_dialog_tv_message)

        initButton(goToButton)
        initButton(snoozeButton)
        initButton(cancelButton)

        goToButton?.run {
            setOnClickListener {
                onPlayChannelClick?.invoke()
                dismiss()
            }
        }

        snoozeButton?.run {
            setOnClickListener {
                onSnoozeClick?.invoke()
                dismiss()
                // Snooze and cancel show a toast after dismissing, but only when a context is
                // still attached; go-to shows no toast.
                this@ReminderDialogFragment.context?.let {
                    ToastUtil.showStyledToastMessage(it, getString(R.string.reminer_postponed))
                }
            }
        }

        cancelButton.run {
            setOnClickListener {
                // The cancel button and onCancel both invoke onDismissListener, so a button press
                // and a dialog cancel reach the caller the same way.
                onDismissListener?.invoke()
                dismiss()
                this@ReminderDialogFragment.context?.let {
                    ToastUtil.showStyledToastMessage(it, getString(R.string.reminder_removed))
                }
            }
        }
        val programTitle = arguments?.getString(KEY_PROGRAM_TITLE)
        // A missing bundle gives 0L through the elvis, and getLong also returns 0 for a missing
        // key, so both cases lead to the "now" message in update.
        val minutesToProgramStart = arguments?.getLong(KEY_MINUTES_TO_PROGRAM_START) ?: 0L
        update(programTitle, minutesToProgramStart)
        return view
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissListener?.invoke()
    }

    private fun update(programTitle: String?, minutesToProgramStart: Long) {
        // Zero or negative minutes select message_reminder_now with only the title; for example,
        // 15 selects message_reminder with the title and the text "15".
        val messageText = if (minutesToProgramStart <= 0) {
            getString(R.string.message_reminder_now, programTitle)
        } else {
            getString(R.string.message_reminder, programTitle, minutesToProgramStart.toString())
        }
        messageTv?.text = messageText
        // Focus is set after the text, so go-to is the button focused when the dialog opens.
        goToButton?.requestFocus()
    }

    private fun initButton(button: Button?) {
        button?.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.login_button_active else R.drawable.button_install_unactive)
        }
    }

    companion object {

        /**
         * Only the title and the minutes go into the arguments; the click callbacks have to be
         * assigned on the returned fragment.
         */
        fun newInstance(programTitle: String, minutesToProgramStart: Long): ReminderDialogFragment {
            val fragment = ReminderDialogFragment()
            val bundle = Bundle().apply {
                putString(KEY_PROGRAM_TITLE, programTitle)
                putLong(KEY_MINUTES_TO_PROGRAM_START, minutesToProgramStart)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
