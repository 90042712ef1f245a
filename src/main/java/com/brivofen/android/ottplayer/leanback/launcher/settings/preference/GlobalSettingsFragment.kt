/*
 * Shows the global settings screen from R.xml.settings and ties its audio, video and subtitle list
 * entries to a SettingsViewModel shared across the activity. onCreate gets the view model,
 * onCreatePreferences inflates the XML, and onCreateView removes entries based on
 * isDefaultLauncher, seeds the three GlobalSettingPreference values from
 * ChannelController.defaultSettings and starts the observers. A user choice goes through
 * prefListener to updateDefaultChannelSettings. LiveData from the view model fills each
 * preference's data and refreshes its summary, and onResume refreshes the summaries again.
 * Throughout this class the integers 1, 2 and 3 stand for audio, video and subtitles in every call
 * to the view model.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsViewModel
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingPreference
import com.brivofen.android.ottplayer.utils.isDefaultLauncher

class GlobalSettingsFragment : LeanbackPreferenceFragmentCompat() {

    // Setting types: 1 = audio, 2 = video, 3 = subtitles
    private val prefListener = Preference.OnPreferenceChangeListener { preference, newValue ->
        when (preference.key) {
            // The key decides which setting type is sent; a key matching none of the three yields
            // null, so the let block is skipped and nothing is updated.
            getString(R.string.key_main_item_preference_audio) -> 1
            getString(R.string.key_main_item_preference_video) -> 2
            getString(R.string.key_main_item_preference_subs) -> 3
            else -> null
        }?.let {
            // A new value that is not a String becomes null through the safe cast and is still
            // passed on.
            viewModel.updateDefaultChannelSettings(it, newValue as? String)
        }
        // Returning true lets the preference accept and store the new value even when no update
        // was sent.
        true
    }

    /**
     * Each of these three stays null if its key is missing from the XML or is not a
     * GlobalSettingPreference, so every later use goes through a null check.
     */
    private var videoPreference: GlobalSettingPreference? = null
    private var audioPreference: GlobalSettingPreference? = null
    private var subsPreference: GlobalSettingPreference? = null

    /**
     * Assigned in onCreate; onCreateView, the observers and the listener all read it, so none of
     * them may run before onCreate.
     */
    private lateinit var viewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        val factory = LauncherViewModelFactory(application)
        // Scoped to the activity, so other fragments that ask this activity's provider for
        // SettingsViewModel get the same instance.
        viewModel = ViewModelProvider(
            requireActivity(), factory
        ).get(SettingsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The preference tree already exists here because onCreatePreferences runs during
        // onCreate, so these lookups find the inflated entries before the list view is built.
        initProfilePreference()
        initSystemSettings()

        val defaultSettings = ChannelController.defaultSettings

        initVideoPref(defaultSettings.video)
        initAudioPref(defaultSettings.audio)
        initSubsPref(defaultSettings.subtitles)
        initObservers()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initProfilePreference() {
        // A null activity or application counts as not being the default launcher.
        val isLauncherDefault = activity?.application?.isDefaultLauncher() ?: false

        // When the app is the default launcher, the profile entry is removed from the other
        // settings category; otherwise it stays.
        if (isLauncherDefault) {
            findPreference<Preference>(getString(R.string.key_main_profile_preference))
                ?.let {
                    (findPreference<Preference>(getString(R.string.key_other_settings_category_preference))
                            as? PreferenceCategory)?.removePreference(it)
                }
        }
    }

    private fun initSystemSettings() {
        val isLauncherDefault = activity?.application?.isDefaultLauncher() ?: false

        // The system settings entry is kept only when the app is the default launcher and is
        // removed from the other settings category in every other case.
        if (isLauncherDefault) {
            return
        }

        findPreference<Preference>(getString(R.string.key_main_item_preference_system_settings))
                ?.let {
                    (findPreference<Preference>(getString(R.string.key_other_settings_category_preference))
                            as? PreferenceCategory)?.removePreference(it)
                }
    }

    private fun initSubsPref(defaultSubs: String?) {
        subsPreference = (findPreference<Preference>(getString(R.string.key_main_item_preference_subs)) as? GlobalSettingPreference)
            ?.apply {
                // The value is seeded before the listener is attached, and ListPreference.setValue
                // does not call change listeners, so this seeding never reaches the view model.
                value = defaultSubs
                onPreferenceChangeListener = prefListener
            }
    }

    private fun initAudioPref(defaultAudio: String?) {
        audioPreference = (findPreference<Preference>(getString(R.string.key_main_item_preference_audio)) as? GlobalSettingPreference)
            ?.apply {
                value = defaultAudio
                onPreferenceChangeListener = prefListener
            }
    }

    private fun initVideoPref(defaultVideo: String?) {
        videoPreference = (findPreference<Preference>(getString(R.string.key_main_item_preference_video)) as? GlobalSettingPreference)
            ?.apply {
                value = defaultVideo
                onPreferenceChangeListener = prefListener
            }
    }

    private fun initObservers() {
        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are added again on the next onCreateView.
        viewModel.audioSettingsData.observe(viewLifecycleOwner,  {
            // data fills in the preference's options, then the summary is recomputed from the
            // current value with type 1.
            audioPreference?.data = it
            audioPreference?.let { pref -> updateGlobalPreferenceSummary(pref, 1) }
        })

        viewModel.videoSettingsData.observe(viewLifecycleOwner, {
            videoPreference?.data = it
            videoPreference?.let { pref -> updateGlobalPreferenceSummary(pref, 2) }
        })

        viewModel.subsSettingsData.observe(viewLifecycleOwner, {
            subsPreference?.data = it
            subsPreference?.let { pref -> updateGlobalPreferenceSummary(pref, 3) }
        })
    }

    override fun onResume() {
        super.onResume()
        // Summaries are recomputed from each preference's stored value every time the screen
        // resumes.
        videoPreference?.let { updateGlobalPreferenceSummary(it, 2) }
        audioPreference?.let { updateGlobalPreferenceSummary(it, 1) }
        subsPreference?.let { updateGlobalPreferenceSummary(it, 3) }
    }

    /**
     * Asks the view model for the summary text of the given type and the preference's current
     * value, which may be null, and sets it as the summary.
     */
    private fun updateGlobalPreferenceSummary(preference: ListPreference, settingsType: Int) =
        preference.let {
            val value = it.value
            it.summary = viewModel.getChannelSettingPrefSummary(settingsType, value)
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Only the system settings key is handled here; every other click goes to the default
        // handling.
        return if (preference.key == getString(R.string.key_main_item_preference_system_settings)) {
            tryToOpenSystemSettings()
            true
        } else super.onPreferenceTreeClick(preference)
    }

    private fun tryToOpenSystemSettings() {
        // ACTION_SETTINGS opens the device's system settings screen.
        val intent = Intent(Settings.ACTION_SETTINGS)
        startActivity(intent)
    }
}
