/*
 * Builds the clock settings screen: two checkable preferences that act as a pair (clock always
 * visible or only in the menu) and a time zone picker. The preference tree comes from
 * onCreatePreferences, which PreferenceFragmentCompat runs during onCreate, so the preferences can
 * be found by the time onCreateView runs. onCreateView fills them with the current values from
 * ChannelController and SettingsViewModel and attaches listeners before calling super. Clicks and
 * time zone changes are passed on to the activity-scoped SettingsViewModel.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsViewModel
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.CheckablePreference
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingPreference

class TimeSettingsFragment : LeanbackPreferenceFragmentCompat() {

    private lateinit var viewModel: SettingsViewModel
    private var alwaysTimeVisiblePref: CheckablePreference? = null
    private var menuTimeVisiblePref: CheckablePreference? = null
    private var timeZoneVisiblePref: GlobalSettingPreference? = null

    /**
     * Any preference other than a CheckablePreference gets false, so default handling applies.
     * Otherwise the clicked item is checked and the other is unchecked. For example, clicking the
     * menu item gives false, which unchecks always, checks menu and calls
     * updateClockVisibility(false). Returning true marks the click as handled.
     */
    private val onPrefClickListener = Preference.OnPreferenceClickListener { preference ->
        if (preference !is CheckablePreference) return@OnPreferenceClickListener false

        // If alwaysTimeVisiblePref is null, the comparison is false and the click is treated as
        // the menu choice.
        val alwaysTimeVisiblePrefChecked = alwaysTimeVisiblePref?.key == preference.key
        alwaysTimeVisiblePref?.isChecked = alwaysTimeVisiblePrefChecked
        menuTimeVisiblePref?.isChecked = !alwaysTimeVisiblePrefChecked

        viewModel.updateClockVisibility(alwaysTimeVisiblePrefChecked)

        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        val factory = LauncherViewModelFactory(application)
        // Scoping to the activity means fragments of the same activity get one shared
        // SettingsViewModel instance.
        viewModel = ViewModelProvider(requireActivity(), factory).get(SettingsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both checkable items are seeded from this one flag, so exactly one of them starts
        // checked.
        val isTimeAlwaysVisible =
            ChannelController.getIsClockAlwaysOn()

        // The as? cast leaves the field null when the key is missing or the preference has another
        // type, and the later ?. calls then skip it.
        alwaysTimeVisiblePref =
            (findPreference<Preference>(getString(R.string.key_clock_item_time_visible_always)) as? CheckablePreference)?.apply {
                isChecked = isTimeAlwaysVisible
                onPreferenceClickListener = onPrefClickListener
            }

        menuTimeVisiblePref =
            (findPreference<Preference>(getString(R.string.key_clock_item_time_visible_menu)) as? CheckablePreference)?.apply {
                isChecked = !isTimeAlwaysVisible
                onPreferenceClickListener = onPrefClickListener
            }

        timeZoneVisiblePref =
            (findPreference<Preference>(getString(R.string.key_clock_item_pref_time_zone)) as? GlobalSettingPreference)?.apply {
                val currentTimeZone = viewModel.getCurrentTimeZone()
                summary = currentTimeZone
                // The summary and the selected value both start as the current zone, and data
                // supplies the list of choices.
                value = currentTimeZone
                data = viewModel.getAvailableTimeZoneList()

                setOnPreferenceChangeListener { _, newValue ->
                    viewModel.updateTimeZone(newValue as? String)
                    true
                }
            }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The rootKey argument is ignored, and the screen always starts at the clock item inside
        // the settings XML.
        setPreferencesFromResource(R.xml.settings, getString(R.string.key_main_item_preference_clock))
    }
}
