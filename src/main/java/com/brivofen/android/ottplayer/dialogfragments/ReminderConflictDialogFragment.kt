/*
 * Asks the user to confirm replacing a reminder that conflicts with another program, and names
 * that program in the message. newReminderConflictDialog stores the title in the arguments and
 * sets the confirm callback on an internal field. onCreateView wires the confirm and cancel
 * buttons, gives both a background that changes with focus, and puts the first focus on cancel.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

fun newReminderConflictDialog(conflictingProgramTitle: String,
                              onOkListener: () -> Unit): ReminderConflictDialogFragment {
    val fragment = ReminderConflictDialogFragment()
    val arguments = Bundle().apply {
        putString(KEY_CONFLICTING_PROGRAM_TITLE, conflictingProgramTitle)
    }
    fragment.arguments = arguments
    fragment.onOkListener = onOkListener
    return fragment
}

private const val KEY_CONFLICTING_PROGRAM_TITLE = "KEY_CONFLICTING_PROGRAM_TITLE"

class ReminderConflictDialogFragment : DialogFragment() {

    /**
     * Set by newReminderConflictDialog and kept outside the arguments, so a fragment built any
     * other way has it null and its confirm button only dismisses and shows the toast.
     */
    internal var onOkListener: (()->Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.reminder_conflict_dialog_fragment, container, false)
        view.findViewById<Button>(R.id.reminder_conflict_dialog_btn_yes).apply {
            setOnClickListener {
                // The callback runs before dismiss, and the success toast appears only while the
                // fragment still has a context.
                onOkListener?.invoke()
                dismiss()
                this@ReminderConflictDialogFragment.context?.let {
                    ToastUtil.showStyledToastMessage(it, getString(R.string.replace_reminer_success))
                }
            }
            initButton(this)
        }
        view.findViewById<Button>(R.id.reminder_conflict_dialog_btn_cancel).apply {
            setOnClickListener { dismiss() }
            initButton(this)
        }.requestFocus()
        val messageTv = view.findViewById<MontserratTextView>(R.id.reminder_conflict_dialog_tv_message)
        arguments?.let {
            // The title fills the placeholder in message_conflicting_reminder; with no arguments,
            // the layout's own text remains.
            messageTv.text = getString(R.string.message_conflicting_reminder, it.getString(KEY_CONFLICTING_PROGRAM_TITLE))
        } ?: return view
        return view
    }

    /**
     * A focused button gets the active drawable and an unfocused one the inactive drawable; this
     * listener fires only on focus changes, so until then the background comes from the layout.
     */
    private fun initButton(button: Button) {
        button.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundResource(if (hasFocus) R.drawable.login_button_active else R.drawable.button_install_unactive)
        }
    }
}
