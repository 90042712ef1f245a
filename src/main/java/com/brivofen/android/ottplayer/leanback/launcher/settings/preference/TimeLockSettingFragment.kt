/*
 * Shows the time-lock settings, with a list preference for how long channels stay locked and an
 * item that unlocks all channels once the PIN is accepted. Both read and write through a
 * TimeLockedViewModel scoped to this fragment. The base class calls onCreatePreferences during
 * onCreate to inflate R.xml.time_lock, so the lookups in onCreateView can find both preferences.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory

class TimeLockSettingFragment : LeanbackPreferenceFragmentCompat(){
    /**
     * Scoped to this fragment, so it is discarded together with this screen.
     */
    private lateinit var viewModel: TimeLockedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModelFactory = LauncherViewModelFactory(requireActivity().application)
        viewModel = ViewModelProvider(this, viewModelFactory).get(TimeLockedViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        initPreferences()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initPreferences() {
        // Summary, current value, entries and entry values all come from the view model, and the
        // stored value is the lock time written as a string.
        findPreference<ListPreference>(getString(R.string.key_timelock_item_lock_time))?.apply {
            summary = viewModel.getCurrentLockTimeTitle()
            value = viewModel.getCurrentLockedTimeValue().toString()
            entries = viewModel.getLockedTimeTitles()
            entryValues = viewModel.getLockedTimeValues()
            // A new value that does not parse as a Long is rejected, and the preference keeps its
            // previous value.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val value = (newValue as? String)?.toLongOrNull() ?: return@OnPreferenceChangeListener false

                viewModel.updateChannelLockTime(value)
                return@OnPreferenceChangeListener true
            }
        }

        findPreference<Preference>(getString(R.string.key_timelock_item_unlock_all))?.apply {
            this.setOnPreferenceClickListener {
                showRequestPinDialog()

                return@setOnPreferenceClickListener true
            }
        }
    }

    private fun showRequestPinDialog() {
        val dialogFragment = ChannelPasswordDialogFragment()
        // The dialog cannot be dismissed by cancelling, and channels are unlocked only when the
        // password check reports success.
        dialogFragment.isCancelable = false
        dialogFragment.setOnPasswordCheckListener {
            if (it) {
                viewModel.unlockChannels()
            } else {
                return@setOnPasswordCheckListener
            }
        }

        // Without an attached activity no dialog is shown.
        activity?.supportFragmentManager?.let { dialogFragment.show(it, "") }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.time_lock)
    }
}
