/*
 * Binds one extra action row and sends clicks on its container to the owning adapter. bind first
 * works out whether the action is enabled, treating a missing isEnabledCallback as enabled. A
 * disabled row cannot take focus or clicks, and its title is drawn in the summary colour. Both
 * colours are read once in init, before any bind can change the title colour.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.AdditionalListActionModel

class CustomListActionViewHolder(
        view: View,
        private val listener: OnItemClickListener
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val title: TextView = view.findViewById(R.id.title)
    private val summary: TextView = view.findViewById(R.id.summary)
    private val icon: ImageView = view.findViewById(R.id.icon)
    private val container: ViewGroup = view.findViewById(R.id.container)
    private val titleTextColor: Int
    private val summaryTextColor: Int
    fun bind(model: AdditionalListActionModel) {
        // A null callback means enabled; otherwise the callback is called again on every bind.
        val isEnabled = model.isEnabledCallback?.let { it() } ?: true
        updateContainer(isEnabled)
        updateTitle(model, isEnabled)
        updateSummary(model)
        updateIcon(model)
    }

    private fun updateIcon(model: AdditionalListActionModel) {
        // An icon id of 0 hides the icon.
        icon.visibility = if (model.icon == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
        icon.setImageResource(model.icon)
    }

    private fun updateSummary(model: AdditionalListActionModel) {
        // A null or empty summary hides the summary view.
        summary.visibility = if (model.summary.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        summary.text = model.summary
    }

    private fun updateTitle(model: AdditionalListActionModel, isEnabled: Boolean) {
        title.visibility = if (model.title.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        title.text = model.title
        // Restores the original title colour when the row is enabled again, so a recycled holder
        // does not keep the greyed look.
        title.setTextColor(if (isEnabled) titleTextColor else summaryTextColor)
    }

    private fun updateContainer(isEnabled: Boolean) {
        // While the row is disabled, the container cannot be clicked, so onClick does not report
        // it to the adapter.
        container.isFocusable = isEnabled
        container.isClickable = isEnabled
    }

    override fun onClick(v: View) {
        listener.onItemClick(this)
    }

    /**
     * Runs after the property initializers above, so title and summary are already found. The
     * colours come from the inflated layout, before any bind.
     */
    init {
        view.findViewById<View>(R.id.container).setOnClickListener(this)
        titleTextColor = title.currentTextColor
        summaryTextColor = summary.currentTextColor
    }
}
