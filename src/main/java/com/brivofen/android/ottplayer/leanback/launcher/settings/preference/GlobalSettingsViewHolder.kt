/*
 * Holds the radio button, title and summary views of one settings row and reports clicks on its
 * container to the OnItemClickListener, passing itself so the listener can read its adapter
 * position.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R

class GlobalSettingsViewHolder(view: View, private val listener: OnItemClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {

    val widget: RadioButton = view.findViewById(R.id.button)
    val title: TextView = view.findViewById(android.R.id.title)
    val summary: TextView = view.findViewById(android.R.id.summary)

    init {
        view.findViewById<View>(R.id.container).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        listener.onItemClick(this)
    }
}
