/*
 * Displays an information dialog with a title, a message and an optional button, or only a
 * background image, configured entirely through its arguments bundle. newInstance fills that
 * bundle, onCreateView applies it to the inflated layout, and onStart sizes the window as full
 * screen or at 0.7 of the screen.
 */
package com.brivofen.android.ottplayer.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.setAsFullscreen
import com.brivofen.android.ottplayer.utils.setSizeAsPercentOrWrapContent

class InformationDialogFragment : DialogFragment() {

    /**
     * Held only in this field and not in the arguments, so a fragment instance recreated by the
     * system starts with it null and a click then only dismisses.
     */
    private var buttonActionListener: OnButtonClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogView = inflater.inflate(R.layout.dialog_fragment_information_full_screen, container, false)
        val title = dialogView?.findViewById<TextView>(R.id.dialog_info_full_screen_title)
        title?.text = arguments?.getString(DIALOG_TITLE_KEY)
        val message = dialogView?.findViewById<TextView>(R.id.dialog_info_full_screen_message)
        message?.text = arguments?.getString(DIALOG_MESSAGE_KEY)
        val button = dialogView?.findViewById<Button>(R.id.dialog_info_full_screen_button)
        val buttonText = arguments?.getString(DIALOG_BUTTON_TEXT_KEY)
        // Null arguments give null, which is not false, so the button is shown; an absent key
        // reads as false and hides it.
        if (arguments?.getBoolean(DIALOG_HAS_BUTTON_KEY) != false) {
            // A null button text keeps the text from the layout.
            if (buttonText != null && button != null) {
                button.text = buttonText
            }
            button?.setOnClickListener {
                // The dialog is dismissed before the listener runs.
                dismiss()
                buttonActionListener?.onButtonClicked()
            }
        } else {
            button?.visibility = View.GONE
            button?.isFocusable = false
        }
        arguments?.let {
            // getInt returns 0 for an absent key, and 0 means no background image.
            val backgroundResId = it.getInt(DIALOG_BACKGROUND_KEY)
            // A background image replaces the whole default content
            if (backgroundResId != 0) {
                dialogView?.findViewById<View>(R.id.iv_warning)?.visibility = View.GONE
                title?.visibility = View.GONE
                message?.visibility = View.GONE
                button?.visibility = View.GONE
                dialogView?.setBackgroundResource(backgroundResId)
            }
        }
        return dialogView
    }

    override fun onStart() {
        super.onStart()
        // Only an explicit true makes the dialog full screen; a missing flag or missing arguments
        // use the 0.7 size.
        if (arguments?.getBoolean(DIALOG_IS_FULLSCREEN_KEY) == true) {
            dialog?.window?.setAsFullscreen()
        } else {
            dialog?.window?.setSizeAsPercentOrWrapContent(0.7f)
        }
    }

    companion object {
        /**
         * By default the dialog is full screen with a button, the layout's button text, no
         * listener and no background image.
         */
        fun newInstance(
                title: String,
                message: String,
                isFullScreen: Boolean = true,
                buttonText: String? = null,
                buttonAction: OnButtonClickListener? = null,
                @DrawableRes backgroundResId: Int = 0,
                hasButton: Boolean = true
        ): InformationDialogFragment {
            val args = Bundle().apply {
                putString(DIALOG_TITLE_KEY, title)
                putString(DIALOG_MESSAGE_KEY, message)
                putBoolean(DIALOG_IS_FULLSCREEN_KEY, isFullScreen)
                putString(DIALOG_BUTTON_TEXT_KEY, buttonText)
                putInt(DIALOG_BACKGROUND_KEY, backgroundResId)
                putBoolean(DIALOG_HAS_BUTTON_KEY, hasButton)
            }
            return InformationDialogFragment().apply {
                arguments = args
                buttonActionListener = buttonAction
            }
        }
    }
}
