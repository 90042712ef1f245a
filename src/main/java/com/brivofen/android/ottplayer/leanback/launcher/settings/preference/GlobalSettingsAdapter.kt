/*
 * Shows a single-choice list of GlobalSettingsModel rows and keeps the chosen key in
 * selectedValue. Each bind passes selectedValue and the row's key to initSelectionCallback to
 * decide the check mark. A click stores the clicked row's key, reports it, and rebinds every row,
 * so the old selection clears.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingsModel

class GlobalSettingsAdapter(
    private val data: List<GlobalSettingsModel>,
    private var selectedValue: String,
    private val initSelectionCallback: (String, String) -> Boolean,
    private val onItemClickedCallback: (String) -> Unit,
) :
    RecyclerView.Adapter<GlobalSettingsViewHolder>(), OnItemClickListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GlobalSettingsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_global_settings, parent, false)
        return GlobalSettingsViewHolder(view, this)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: GlobalSettingsViewHolder, position: Int) {
        val item = data[position]
        // The callback compares the current selection with this row's key; the adapter does not
        // decide equality itself.
        holder.widget.isChecked = initSelectionCallback(selectedValue, item.key)
        holder.title.text = item.value
        holder.summary.visibility = if (item.summary.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        holder.summary.text = item.summary
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder) {
        // Updated before the callback and the rebind, so the new bind pass checks only the clicked
        // row.
        selectedValue = data[holder.bindingAdapterPosition].key
        onItemClickedCallback(selectedValue)
        // Rebinds all rows because the row selected before the click is not tracked and also needs
        // to clear.
        notifyDataSetChanged()
    }
}
