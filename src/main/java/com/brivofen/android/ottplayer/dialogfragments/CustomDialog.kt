/*
 * Shows a two-button confirmation dialog, picking one of two layouts from the RESTORE_DIALOG
 * boolean argument, and passes each button press to a caller-supplied lambda that receives the
 * dialog itself.
 */
package com.brivofen.android.ottplayer.dialogfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.brivofen.android.ottplayer.R

/**
 * Argument key read as a boolean; when it is absent or false, custom_layout_dialog is inflated.
 */
const val RESTORE_DIALOG = "Restore dialog"
class CustomDialog : DialogFragment() {

    var positiveClickListener:((CustomDialog)->Unit)?= null
    var negativeClickListener:((CustomDialog)->Unit)?=null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view:View? = null
        if (arguments?.getBoolean(RESTORE_DIALOG) == true) {
            view = inflater.inflate(R.layout.custom_restore_settings_dialog, container, false)
        } else  view = inflater.inflate(R.layout.custom_layout_dialog, container, false)
        init(view)
        return view
    }

    private fun init(dialog:View){
        val btnPositive = dialog.findViewById<Button>(R.id.logout_btn_ok)
        val btnNegative = dialog.findViewById<Button>(R.id.logout_btn_exit)
        // The negative button takes the initial focus.
        btnNegative.apply {
            requestFocus()
            setOnClickListener { dismiss() }
        }
        // Clicks call the listeners with this dialog as the argument; when a listener is null, its
        // button does nothing on click.
        btnPositive.setOnClickListener { positiveClickListener?.invoke(this)  }
        btnNegative.setOnClickListener { negativeClickListener?.invoke(this) }
    }
}
