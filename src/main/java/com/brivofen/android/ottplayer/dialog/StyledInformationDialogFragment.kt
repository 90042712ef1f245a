/*
 * Shows an information dialog with a title, a message, a greeting line and one button, and sizes
 * its window once it starts. The secondary constructor packs the four texts into the arguments,
 * and the getters read them back. newInstance is the only route here that also attaches the click
 * listener. onCreateView keeps the inflated view, and onViewCreated fills its text views and wires
 * the button to dismiss the dialog and then notify the listener.
 */
package com.brivofen.android.ottplayer.dialog

import android.os.Bundle
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.setSizeAsPercentOrWrapContent

/**
 * Content is kept in the arguments, so the fragment manager can create the dialog again; the
 * listener is set by newInstance after construction and is not restored with it.
 */
class StyledInformationDialogFragment() : DialogFragment() {

    /**
     * The message is stored with putCharSequence rather than putString, so the Spannable from
     * newInstance is not turned into a String here; a null buttonText is stored as null.
     */
    constructor(title: String, message: CharSequence, greetings: String, buttonText: String?) : this() {
        arguments = Bundle().apply {
            putString(ARG_TITLE, title)
            putCharSequence(ARG_MESSAGE, message)
            putString(ARG_GREETINGS, greetings)
            putString(ARG_BUTTON_TEXT, buttonText)
        }
    }

    /**
     * Each getter reads the bundle on every access, and requireArguments throws
     * IllegalStateException if no arguments are set, so none of these may be read on an instance
     * built with the empty constructor and given no arguments.
     */
    private val title get() = requireArguments().getString(ARG_TITLE)
    private val message get() = requireArguments().getCharSequence(ARG_MESSAGE)
    private val greetings get() = requireArguments().getString(ARG_GREETINGS)
    private val buttonText get() = requireArguments().getString(ARG_BUTTON_TEXT)

    private var buttonActionListener: OnButtonClickListener? = null
    /**
     * Set in onCreateView and read in onViewCreated, where it is the same view passed in as the
     * view parameter.
     */
    private var dialogView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialogView = inflater.inflate(R.layout.dialog_fragment_styled_information, container, false)
        return dialogView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialogView?.findViewById<TextView>(R.id.dialog_info_title)?.run { text = title }
        dialogView?.findViewById<TextView>(R.id.dialog_info_message)?.run { text = message }
        dialogView?.findViewById<TextView>(R.id.dialog_info_greetings)?.run { text = greetings }
        val button = dialogView?.findViewById<Button>(R.id.dialog_info_button)
        // With no button text, the label from the layout is left in place.
        buttonText?.let {
            button?.text = buttonText
        }
        // dismiss runs before the listener, so the listener is called with the dialog already
        // being removed.
        button?.setOnClickListener {
            dismiss()
            buttonActionListener?.onButtonClicked()
        }
    }

    override fun onStart() {
        super.onStart()
        // Sizing happens in onStart because the dialog's window exists only once the dialog has
        // been created; 0.6f is the fraction passed to setSizeAsPercentOrWrapContent.
        dialog?.window?.setSizeAsPercentOrWrapContent(0.6f)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_GREETINGS = "greetings"
        private const val ARG_BUTTON_TEXT = "buttonText"

        /**
         * The texts go through the argument-packing constructor and the listener is set on the
         * field afterwards; leaving buttonText and buttonAction null keeps the layout's label and
         * gives a button that only dismisses.
         */
        fun newInstance(
                title: String,
                message: Spannable,
                greetings: String,
                buttonText: String? = null,
                buttonAction: OnButtonClickListener? = null
        ): StyledInformationDialogFragment {
            val dialog = StyledInformationDialogFragment(title, message, greetings, buttonText)
            dialog.buttonActionListener = buttonAction
            return dialog
        }
    }
}
