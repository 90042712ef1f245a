/*
 * Lists the values of a global setting preference, with the view model deciding which one appears
 * selected. Choosing a value reports it through the preference's change listener and then pops the
 * back stack to close the picker.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingPreference

/**
 * Fragment for picking the value of a global setting
 *
 */
class SettingPickerFragment : AbstractListPreferenceFragment<GlobalSettingPreference>() {

    override fun createAdapter(): RecyclerView.Adapter<GlobalSettingsViewHolder> {
        val items = typedPreference.data
        val selectedItem = typedPreference.value
        // Passed to the adapter so that each comparison of a default item with the current item is
        // delegated to the view model.
        val getSelectedItem = { defaultItem: String, currentItem: String ->
            viewModel.shouldThisItemBeSelected(defaultItem, currentItem)
        }
        val onSettingSelected: (String) -> Unit = { value: String ->
            preference.callChangeListener(value)
            fragmentManager?.popBackStack()
        }

        return GlobalSettingsAdapter(items, selectedItem, getSelectedItem, onSettingSelected)
    }
}
