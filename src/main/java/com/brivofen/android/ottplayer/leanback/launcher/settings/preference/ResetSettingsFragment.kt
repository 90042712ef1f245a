/*
 * Renders one subtree of R.xml.settings, picked by the key given to getInstance, and wires click
 * handling for the reset and profile entries in that subtree. onCreatePreferences builds the tree,
 * then initPreferences attaches the single shared listener to whichever preferences the chosen key
 * owns. The listener resolves "all settings" through a confirmation dialog activity whose answer
 * arrives in onActivityResult. Channel and personal resets call ChannelController and then save to
 * the server, leaving the screen on success. Profile clicks start the change-password screen or
 * log out.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.brivofen.android.ottplayer.LoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.DialogHolderActivity
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin.ChangePasswordActivity
import com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin.ChangeSettingType
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import retrofit2.Call

class ResetSettingsFragment : LeanbackPreferenceFragmentCompat() {

    /**
     * Without the argument no preferences are loaded, and initPreferences later matches no branch,
     * so the screen stays empty.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val settingsFragmentKey: String = arguments?.getString(SETTINGS_FRAGMENT_KEY) ?: return
        setPreferencesFromResource(R.xml.settings, settingsFragmentKey)
    }

    /**
     * Keys are compared with string resources at click time. Both reset branches handled here
     * return false. Every other key, including null, is passed on to handleInnerPrefClick, and its
     * result is returned.
     */
    private val onPrefClickListener = object : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference?): Boolean {
            when (preference?.key) {
                getString(R.string.key_reset_item_pref_all_settings) -> {
                    showRestoreWarningDialog()
                }
                getString(R.string.key_reset_item_pref_common_settings) -> {
                    ChannelController.restoreGlobalSettings()
                    activity?.applicationContext?.let {
                        ToastUtil.showStyledToastMessage(
                            it,
                            getString(R.string.reset_toast_message)
                        )
                    }
                }
                else -> {
                    return handleInnerPrefClick(preference?.key)
                }
            }

            return false
        }
    }

    /**
     * Channel and personal reset keys break out of the when and go on to save the settings on the
     * server. Password and logout return true before any save. Unknown keys return false with no
     * side effect.
     */
    private fun handleInnerPrefClick(key: String?): Boolean {

        when (key) {
            getString(R.string.key_reset_item_pref_reorder_channels) -> {
                ChannelController.restoreChannelSettings(5 )
            }
            getString(R.string.key_reset_item_pref_hide_channels) -> {
                ChannelController.restoreChannelSettings(6)
            }
            getString(R.string.key_reset_item_pref_lock_channels) -> {
                ChannelController.restoreChannelSettings(7)
            }
            getString(R.string.key_reset_item_pref_subs) -> {
                ChannelController.restoreIndividualSettings(10)
            }
            getString(R.string.key_reset_item_pref_audio) -> {
                ChannelController.restoreIndividualSettings(11)
            }
            getString(R.string.key_reset_item_pref_video) -> {
                ChannelController.restoreIndividualSettings(12)
            }
            /*
                For profile category options
             */
            getString(R.string.key_change_pass_preference) -> {
                changePassword()
                return true
            }
            getString(R.string.key_logout_preference) -> {
                logout()
                return true
            }
            else -> {
                return false
            }
        }
        // Runs only after one of the six reset branches above. On success the user sees the shared
        // reset toast, and the back stack is popped to leave this screen.
        SettingsHelper.saveSettingsOnServer(object: ARestService.WrapperCallback<Void> {
            override fun success(arg: Void?) {
                activity?.applicationContext?.let {
                    ToastUtil.showStyledToastMessage(
                        it,
                        getString(R.string.reset_toast_message)
                    )
                }

                // go back
                fragmentManager?.popBackStack()
            }

            override fun failure(call: Call<Void>?, t: Throwable?) {}
        })

        return false
    }

    private fun changePassword() : Intent{
        val intent = Intent(requireContext(), ChangePasswordActivity::class.java)
        intent.putExtra("change_setting_type", ChangeSettingType.Password)

        startActivity(intent)

        return intent
    }

    /**
     * Removes the stored credentials and token with apply, which writes in the background rather
     * than blocking this call.
     */
    private fun logout() {
        SharedPreferencesHelper.getAppPrefs()
            .edit()
            .remove("loginUsername")
            .remove("loginPassword")
            .remove("login_token")
            .remove("token_expire_time")
            .apply()

        val intent = Intent(requireActivity(), LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK discards the current task, so Back from the login
        // screen cannot return into settings.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // By this point the preference tree already exists, because onCreatePreferences runs
        // during onCreate. Listeners and removals therefore take effect before the list view is
        // built.
        initPreferences()
        hideChangePasswordPref()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Removes the change-password entry from the profile category only when both are found, which
     * happens on the profile screen; on other screens neither lookup succeeds and nothing changes.
     */
    private fun hideChangePasswordPref() {
        findPreference<Preference>(getString(R.string.key_change_pass_preference))?.let {
            findPreference<PreferenceCategory?>(getString(R.string.key_profile_category_preference))?.removePreference(
                it
            )
        }
    }

    /**
     * Each branch attaches the listener only to preferences within its own subtree, and a missing
     * preference is skipped through the safe call. On the profile screen the category title is
     * replaced with the stored username.
     */
    private fun initPreferences() {
        val settingsFragmentKey: String? = arguments?.getString(SETTINGS_FRAGMENT_KEY)
        when (settingsFragmentKey) {
            getString(R.string.key_main_item_preference_reset) -> {
                val allSettingsPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_all_settings))
                allSettingsPref?.onPreferenceClickListener = onPrefClickListener

                val commonSettingsPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_common_settings))
                commonSettingsPref?.onPreferenceClickListener = onPrefClickListener
            }
            getString(R.string.key_reset_item_pref_channel_settings) -> {
                val reorderChannelsPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_reorder_channels))
                reorderChannelsPref?.onPreferenceClickListener = onPrefClickListener

                val hideChannelsPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_hide_channels))
                hideChannelsPref?.onPreferenceClickListener = onPrefClickListener

                val lockChannelsPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_lock_channels))
                lockChannelsPref?.onPreferenceClickListener = onPrefClickListener
            }
            getString(R.string.key_reset_item_pref_personal_settings) -> {
                val subtitlesPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_subs))
                subtitlesPref?.onPreferenceClickListener = onPrefClickListener

                val audioPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_audio))
                audioPref?.onPreferenceClickListener = onPrefClickListener

                val videoPref: Preference? = findPreference(getString(R.string.key_reset_item_pref_video))
                videoPref?.onPreferenceClickListener = onPrefClickListener
            }
            getString(R.string.key_main_profile_preference) -> {

                val changePasswordPref: Preference? = findPreference(getString(R.string.key_change_pass_preference))
                changePasswordPref?.onPreferenceClickListener = onPrefClickListener

                val logoutPref: Preference? = findPreference(getString(R.string.key_logout_preference))
                logoutPref?.onPreferenceClickListener = onPrefClickListener

                val profileCategoryPref: Preference? = findPreference(getString(R.string.key_profile_category_preference))
                profileCategoryPref?.title = getUsername()
            }
        }
    }

    /**
     * The secured store is read first, and the plain preference value is used only when that
     * returns null, so the result is null if neither holds a username.
     */
    private fun getUsername(): CharSequence? {
        val prefs = SharedPreferencesHelper.getAppPrefs()
        val secureUserString = SecuredSharedPrefsHelper.getSecureString( "loginUsername", null, requireContext().applicationContext, prefs)
        return secureUserString?: prefs.getString("loginUsername", null)
    }

    private fun showRestoreWarningDialog() {
        showWarningDialog(R.string.restore_settings, R.string.restore_message, requestCode =  REQUEST_CODE_RESET_ALL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode != Activity.RESULT_OK) {
            return
        }

        // getLong yields 0 when the extra is absent, so only an explicit value of 1 from the
        // dialog counts as confirmation.
        val dialogResult: Boolean = data?.extras?.getLong("action_result") == 1L

        if(dialogResult) {
            when (requestCode) {
                REQUEST_CODE_RESET_ALL -> {
                    ChannelController.restoreAllSettings(activity)
                }

            }

        }
    }

    /**
     * Labels are resolved to strings here, so the dialog activity receives text rather than
     * resource ids. The buttons default to OK and No.
     */
    private fun showWarningDialog(
        dialogTitle: Int, dialogDescription: Int, positiveBtnLabel: Int = R.string.ok,
        negativeBtnLabel: Int = R.string.no, requestCode: Int) {
        val intent = Intent(activity, DialogHolderActivity::class.java).apply {
            putExtra("dialog_title", getString(dialogTitle))
            putExtra("dialog_description", getString(dialogDescription))
            putExtra("positive_btn_title", getString(positiveBtnLabel))
            putExtra("negative_btn_title", getString(negativeBtnLabel))
        }

        startActivityForResult(intent, requestCode)
    }

    companion object {
        private const val SETTINGS_FRAGMENT_KEY = "arg_key"

        private const val REQUEST_CODE_RESET_ALL = 9998


        /**
         * @param key Key which represent the selected row in the menu.
         */
        fun getInstance(key: String?): ResetSettingsFragment {
            val fragment = ResetSettingsFragment()
            // A null key leaves arguments unset, which makes onCreatePreferences return early.
            key?.let {
                Bundle().apply {
                    putString(SETTINGS_FRAGMENT_KEY, key)
                }.also {
                    fragment.arguments = it
                }
            }

            return fragment
        }
    }
}
