/*
 * Builds the leanback settings flow by choosing which preference fragment or dialog to push for
 * the initial screen, for nested screens, for preference dialogs and for navigation events from a
 * shared SettingsNavigationViewModel. The view model is taken from the activity scope in onCreate,
 * so other fragments in the same activity can post events that the observer set up in onCreateView
 * acts on. onCreate must run before onCreateView because the observer reads the lateinit view
 * model. Screen keys are matched against string resources, and a null or unknown key falls back to
 * the global settings screen.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.preference.LeanbackListPreferenceDialogFragmentCompat
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.leanback.preference.LeanbackSettingsFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsNavigationEvent
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsNavigationViewModel
import com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin.ChangePasswordActivity
import com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin.ChangeSettingType
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSettingPreference
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingPreference

class SettingsFragment : LeanbackSettingsFragmentCompat() {
    /**
     * Assigned in onCreate and read only from onCreateView onward; it is shared through the
     * activity, not owned by this fragment.
     */
    private lateinit var navigationViewModel: SettingsNavigationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModelFactory = LauncherViewModelFactory(requireActivity().application)
        // Scoped to the activity rather than this fragment, so every fragment in the activity that
        // asks for this view model gets the same instance and the same event stream.
        navigationViewModel = ViewModelProvider(requireActivity(),
            viewModelFactory).get(SettingsNavigationViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The observer is tied to the view lifecycle, so a recreated view gets a fresh observer
        // and the old one stops receiving events.
        initNavigationObserver()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initNavigationObserver() {
        // Each event is a pair of the navigation target and the fragment that requested it; that
        // fragment becomes the target of the screen pushed below.
        navigationViewModel.innerNavigationData.observe(viewLifecycleOwner) {
            val navigationEvent = it.first
            val rootFragment = it.second
            val nextFragment: LeanbackPreferenceFragmentCompat = when (navigationEvent) {
                SettingsNavigationEvent.TimeLock -> {
                    TimeLockSettingFragment()
                }
                SettingsNavigationEvent.PinChange -> {
                    // PIN change leaves the settings stack for a separate activity, so the
                    // observer returns here and skips the fragment push.
                    openChangePinScreen()
                    return@observe
                }
                SettingsNavigationEvent.ReorderFavorites -> {
                    ReorderFavoritesFragment()
                }
            }

            // The target fragment links the pushed screen back to the screen that raised the
            // event.
            nextFragment.setTargetFragment(rootFragment, 0)
            startPreferenceFragment(nextFragment)
        }
    }

    private fun openChangePinScreen(): Intent {
        val intent = Intent(requireContext(), ChangePasswordActivity::class.java)
        // The "change_setting_type" extra tells the password activity to change the PIN.
        intent.putExtra("change_setting_type", ChangeSettingType.Pin)
        startActivity(intent)

        return intent
    }

    override fun onPreferenceDisplayDialog(
        caller: PreferenceFragmentCompat,
        pref: Preference,
    ): Boolean {
        // Branches are checked in order, so the two custom preference types get their own list
        // fragments before the generic list and multi-select cases; any other preference returns
        // false, which leaves the dialog to the caller's own handling.
        val dialogFragment: Fragment = when (pref) {
            is ChannelSettingPreference -> {
                // Only the preference key is passed, and the list fragment uses it to find the
                // preference again.
                AbstractListPreferenceFragment.getInstance(requireActivity(),
                    ChannelListSettingFragment::class.java,
                    pref.key)
            }
            is GlobalSettingPreference -> {
                AbstractListPreferenceFragment.getInstance(requireActivity(),
                    SettingPickerFragment::class.java,
                    pref.key)
            }
            is ListPreference -> {
                LeanbackListPreferenceDialogFragmentCompat.newInstanceSingle(pref.key)
            }
            is MultiSelectListPreference -> {
                LeanbackListPreferenceDialogFragmentCompat.newInstanceMulti(pref.key)
            }
            else -> return false
        }

        // The leanback list dialogs look up their preference by key through the target fragment,
        // so the caller has to be set before the push.
        dialogFragment.setTargetFragment(caller, 0)
        startPreferenceFragment(dialogFragment)
        return true
    }

    override fun onPreferenceStartInitialScreen() {
        // A null key hits the else branch of buildPreferenceFragment, so the first screen is
        // always GlobalSettingsFragment.
        startPreferenceFragment(buildPreferenceFragment(null))
    }

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen?): Boolean {
        // A missing screen or missing key also gives null, which again yields the global settings
        // screen.
        val preferenceFragmentCompat = buildPreferenceFragment(pref?.key)
        startPreferenceFragment(preferenceFragmentCompat)

        return true
    }

    /**
     * Keys are compared with resource strings on each call. For example, a screen keyed with
     * key_main_item_preference_reset gets a ResetSettingsFragment built with that same key, the
     * clock key gets TimeSettingsFragment, and four different keys share ResetSettingsFragment.
     */
    private fun buildPreferenceFragment(root: String?): PreferenceFragmentCompat {
        return when (root) {
            (getString(R.string.key_main_item_preference_clock)) -> TimeSettingsFragment()
            (getString(R.string.key_main_profile_preference)) -> ResetSettingsFragment.getInstance(root)
            (getString(R.string.key_main_item_preference_reset)) -> ResetSettingsFragment.getInstance(root)
            (getString(R.string.key_reset_item_pref_channel_settings)) -> ResetSettingsFragment.getInstance(root)
            (getString(R.string.key_reset_item_pref_personal_settings)) -> ResetSettingsFragment.getInstance(
                root)
            else -> GlobalSettingsFragment()
        }
    }

    /**
     * Returning false leaves preferences that name a fragment to the default handling.
     */
    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference,
    ): Boolean = false
}
