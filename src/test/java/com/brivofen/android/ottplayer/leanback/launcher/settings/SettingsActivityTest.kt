/*
 * Drives SettingsActivity in Robolectric against a SettingsStandIn made fresh for each test. Each
 * test opens the screen with setup() and reads whichever child pane of SettingsFragment is
 * currently resumed. The tests click preferences and list rows, then use waitFor until the pane
 * changes or until the server and ChannelController show the choice. They cover the default audio
 * track kept on the server, the channel unlock period saved in device settings, and logout
 * clearing the saved login and starting LoginActivity.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.robolectric.RuntimeEnvironment
import com.brivofen.android.ottplayer.LoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.LanguageFormatterUtil
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsStandIn.Companion.rowWithText
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsStandIn.Companion.waitFor
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.GlobalSettingsFragment
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.SettingsFragment
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.TimeLockSettingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The settings screen (SettingsActivity) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var standIn: SettingsStandIn
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn = SettingsStandIn()
    }

    @After
    fun tearDown() = standIn.stop()

    /**
     * Activities opened here are not tracked or destroyed by the test.
     */
    private fun open(): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java).setup()

    /**
     * single() throws unless exactly one child pane is resumed, so callers wait for the pane type
     * before reading preferences.
     */
    private fun SettingsActivity.pane(): Fragment {
        val settings = supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment
        return settings.childFragmentManager.fragments.single { it.isResumed }
    }

    /**
     * key is a string resource id. The cast fails if the pane is not a PreferenceFragmentCompat,
     * and !! fails if the pane has no such preference.
     */
    private fun <T : Preference> SettingsActivity.pref(key: Int): T =
        (pane() as PreferenceFragmentCompat).findPreference(context.getString(key))!!

    private fun SettingsActivity.paneList(): VerticalGridView =
        pane().requireView().findViewById(android.R.id.list)

    @Test
    fun changedDefaultAudioIsSavedOnServerAndShownWhenSettingsOpenAgain() {
        val screen = open().get()
        // The three lists come from config/*, the current defaults from users/me.
        waitFor { screen.pref<Preference>(R.string.key_main_item_preference_audio).summary != null }
        // Before any choice, the audio summary reads track_selection_default.
        assertEquals(context.getString(R.string.track_selection_default),
            screen.pref<Preference>(R.string.key_main_item_preference_audio).summary)

        screen.pref<Preference>(R.string.key_main_item_preference_audio).performClick()
        // Clicking the audio entry replaces the global pane with the list of languages.
        waitFor { screen.pane() !is GlobalSettingsFragment }
        // The row label is built by LanguageFormatterUtil from the code "deu", which is the same
        // code the server is expected to hold afterwards.
        val german = LanguageFormatterUtil.formatLanguage("deu")
        screen.paneList().rowWithText(german).performClick()

        // The choice reaches the server first; the pane then goes back to the global settings.
        waitFor { standIn.defaults().audio == "deu" }
        waitFor { screen.pane() is GlobalSettingsFragment }

        // Opened again with the defaults forgotten: they are read from the stand-in, and the
        // screen opened after that shows them. (Screens are left open: the app ends itself once
        // none is left.)
        ChannelController.defaultSettings = com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings()
        open()
        // Only the first reopened screen is awaited for the reload; the second is opened once the
        // defaults are back in ChannelController.
        waitFor { ChannelController.defaultSettings.audio == "deu" }
        val again = open().get()
        waitFor { again.pref<Preference>(R.string.key_main_item_preference_audio).summary == german }
    }

    @Test
    fun timeLockChoiceIsKeptAndSavedInDeviceSettings() {
        val screen = open().get()
        waitFor { screen.pane() is GlobalSettingsFragment }
        screen.pref<Preference>(R.string.key_main_item_preference_locked_channels).performClick()
        waitFor { screen.pane() !is GlobalSettingsFragment }
        // The first rows of the locked channels list are its actions: unlock period, change PIN.
        screen.paneList().rowWithText(context.getString(R.string.lock_item_time_lock_title)).performClick()
        waitFor { screen.pane() is TimeLockSettingFragment }

        screen.pref<Preference>(R.string.key_timelock_item_lock_time).performClick()
        waitFor { screen.pane() !is TimeLockSettingFragment }
        screen.paneList().rowWithText(context.getString(R.string.ten_min)).performClick()

        waitFor { screen.pane() is TimeLockSettingFragment }
        // 600 000 ms is ten minutes, which matches the ten_min row that was clicked.
        assertEquals(600000L, ChannelController.unlockChannelPeriod)
        assertEquals(context.getString(R.string.ten_min),
            screen.pref<Preference>(R.string.key_timelock_item_lock_time).summary)
        // Saving the period to device settings runs asynchronously, so the server is polled.
        waitFor { deviceSettingsPeriod() == 600000L }
    }

    /**
     * Reads device settings through MHApi; the result is null if the call fails.
     */
    private fun deviceSettingsPeriod(): Long? {
        val settings = SettingsStandIn.call<com.brivofen.android.ottplayer.model.SettingsWrapper> {
            com.brivofen.android.ottplayer.backend.service.MHApi.getInstance().getSettings(it)
        }
        return settings?.unlockChannelPeriod
    }

    @Test
    fun logoutForgetsTheLoginAndGoesBackToLogin() {
        // The profile entry is offered while this app is not the default launcher.
        context.packageManager.setComponentEnabledSetting(
            android.content.ComponentName(context, "com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity"),
            android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        // Fills all four login keys so that the test can see logout remove each of them.
        SharedPreferencesHelper.getAppPrefs().edit()
            .putString("loginUsername", "x").putString("loginPassword", "y")
            .putString("login_token", "z").putLong("token_expire_time", 1L).commit()
        val screen = open().get()
        waitFor { screen.pane() is GlobalSettingsFragment }
        screen.pref<Preference>(R.string.key_main_profile_preference).performClick()
        waitFor { screen.pane() !is GlobalSettingsFragment }
        // The change password entry is taken out of the profile screen; log out stays.
        assertEquals(null, (screen.pane() as PreferenceFragmentCompat)
            .findPreference<Preference>(context.getString(R.string.key_change_pass_preference)))

        // The assertions after this click do not wait, so the keys must already be gone and the
        // activity already started when performClick returns.
        screen.pref<Preference>(R.string.key_logout_preference).performClick()

        val prefs = SharedPreferencesHelper.getAppPrefs()
        for (key in listOf("loginUsername", "loginPassword", "login_token", "token_expire_time")) {
            assertFalse(key, prefs.contains(key))
        }
        // nextStartedActivity gives the oldest started intent that has not been read yet.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        // Tests the FLAG_ACTIVITY_CLEAR_TASK bit alone; other flags may also be set.
        assertTrue(started.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
