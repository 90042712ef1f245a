/*
 * Shows a context menu for one EPG entry and sends the chosen action back to the caller as an
 * activity result. The EPG arrives in the launching intent and is handed to the view model before
 * the observers are attached. The view model then emits action items. Play and search each finish
 * with RESULT_OK and an intent whose "action" extra names the choice. Reminder flips the EPG's
 * reminder flag, posts an EventBus event and asks the view model to refresh. The container
 * fragment shows ContextMenuFragment for the initial screen and for any nested preference screen.
 */
package com.brivofen.android.ottplayer.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.preference.LeanbackSettingsFragmentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import org.greenrobot.eventbus.EventBus

const val REQUEST_CODE_CONTEXT_MENU = 459
const val CONTEXT_MENU_ACTION = "action"
const val ACTION_PLAY = "play"
const val ACTION_SEARCH = "search"
const val CONTEXT_MENU_FAVORITE_CHANNEL = "fromFavoriteChannel"

class ContextMenuActivity : AppCompatActivity() {

    private lateinit var viewModel: ContextMenuViewModel

    /**
     * This runs in the constructor so the override is in place before any resources are read,
     * because an override configuration must be applied before resources are first used.
     */
    init {
        // On 1920x1080 displays, force a density of 320 dpi
        val wm =
            BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics)
        // Only an exact 1920x1080 real size matches. A 1920x1080 screen reporting 240 dpi gets 320
        // dpi, while a 3840x2160 screen is left alone.
        if (metrics.widthPixels == 1920 && metrics.heightPixels == 1080) {
            if (metrics.densityDpi != 320) {
                // The defaults are updated from a configuration that sets only densityDpi, so the
                // override changes density and nothing else.
                val configuration = Configuration()
                configuration.setToDefaults()
                val configOverrideDensity = Configuration().apply {
                    densityDpi = 320
                }
                configuration.updateFrom(configOverrideDensity)
                applyOverrideConfiguration(configuration)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before initObservers, because the observer reads the lateinit
        // field.
        initViewModel()
        initObservers()
        supportFragmentManager
            .beginTransaction()
            .replace(android.R.id.content, ContainerFragment())
            .commit()
    }

    private fun initObservers() {
        viewModel.actionItemData.observe(this) { actionItem ->
            when (actionItem) {
                is ActionItem.PlayItem -> sendEventForEpgStart(actionItem)
                is ActionItem.SearchItem -> sendEventForEpgSearch(actionItem.epgTitle)
                is ActionItem.ReminderItem -> {
                    val epg = actionItem.epg
                    // Both callbacks given to ReminderHelper lead to the same toggle and
                    // notification.
                    ReminderHelper.handleReminderClick(epg, this, {
                        notifyForEpgStateChange(epg)
                    }, {
                        notifyForEpgStateChange(epg)
                    })
                }
                else -> {}
            }
        }
    }

    private fun notifyForEpgStateChange(epg: EPG) {
        // The flag is flipped on this EPG instance before posting, so the event carries the new
        // value. For example, false becomes true and the event reports true.
        epg.isHasReminder = !epg.isHasReminder
        EventBus.getDefault().post(ContextMenuEpgReminderEvent(epg, epg.isHasReminder))
        viewModel.updateReminderItem()
    }

    private fun sendEventForEpgSearch(epgTitle: String): Intent {
        val intent = Intent().apply {
            putExtra(CONTEXT_MENU_ACTION, ACTION_SEARCH)
            putExtra("epgTitle", epgTitle)
        }
        // The caller receives the search choice and the title, and this menu closes.
        setResult(Activity.RESULT_OK, intent)
        finish()
        return intent
    }

    private fun sendEventForEpgStart(actionItem: ActionItem.PlayItem) {
        val intent = Intent().apply {
            putExtra(CONTEXT_MENU_ACTION, ACTION_PLAY)
            // The play result carries the EPG and the favourite-channel flag under their own extra
            // keys.
            putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", actionItem.epg)
            putExtra(
                "com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_FAVORITE_CHANNEL",
                actionItem.fromFavoriteChannel
            )
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initViewModel() {
        val factory = LauncherViewModelFactory(application)
        viewModel = ViewModelProvider(this, factory)[ContextMenuViewModel::class.java]
        // The safe cast turns a missing extra, or one of another type, into null, and the menu
        // then finishes.
        val epg = intent?.extras?.get("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG") as? EPG
        if (epg == null) {
            finish()
        } else {
            // getBoolean returns false when the key is absent, and the elvis operator covers a
            // null intent or extras.
            val isFromFavoriteChannel = intent?.extras?.getBoolean(CONTEXT_MENU_FAVORITE_CHANNEL)
                ?: false
            viewModel.extractArguments(epg, isFromFavoriteChannel)
        }
    }

    /**
     * Hosts the preference-based menu and opens ContextMenuFragment whenever a screen is
     * requested.
     */
    class ContainerFragment : LeanbackSettingsFragmentCompat() {
        override fun onPreferenceStartInitialScreen() {
            startPreferenceFragment(buildPreferenceFragment())
        }

        override fun onPreferenceStartFragment(
            caller: PreferenceFragmentCompat,
            pref: Preference
        ): Boolean {
            // Returning false reports that fragment-type preferences are not handled here.
            return false
        }

        override fun onPreferenceStartScreen(
            caller: PreferenceFragmentCompat,
            pref: PreferenceScreen
        ): Boolean {
            startPreferenceFragment(buildPreferenceFragment())
            return true
        }

        private fun buildPreferenceFragment(): PreferenceFragmentCompat {
            return ContextMenuFragment()
        }
    }
}
