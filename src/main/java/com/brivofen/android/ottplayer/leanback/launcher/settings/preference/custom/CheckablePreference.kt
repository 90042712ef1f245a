/*
 * Shows a preference as a radio-button row with its title. The checked flag lives in a field and
 * is copied onto the most recently bound button. Setting isChecked before binding only stores it,
 * and the next bind applies it.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.brivofen.android.ottplayer.R

class CheckablePreference @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : Preference(context, attributeSet) {
    var isChecked: Boolean = false
        set(value) {
            field = value
            // Null before the first bind, so the assignment is skipped.
            widget?.isChecked = value
        }

    var widget : RadioButton? = null

    init {
        layoutResource = R.layout.item_global_settings
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        if(holder != null) {
            val root = holder.itemView
            val button = root.findViewById<RadioButton>(R.id.button)
            button.isChecked = isChecked
            // Kept so later isChecked changes update this row without a rebind.
            widget = button

            val textView = root.findViewById<TextView>(android.R.id.title)
            textView.text = title
        }
        super.onBindViewHolder(holder)
    }
}
