/*
 * Hosts the channel playback fragment and turns remote-control keys into navigation to the channel
 * list, categories, search and EPG grid screens, or into favorite toggles. On 1920x1080 displays
 * whose density is not xhigh, it forces xhigh density at construction. It also swaps one leanback
 * layout through a wrapping inflater. In onCreate it finds the fragment and registers itself as
 * that fragment's key handler, so key events can arrive with the currently playing EPG entry. The
 * categories and grid actions either hand the request back through a caller's pending result and
 * finish, or start ChannelsMenuActivity with a numeric menu state.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_END_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_START_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.REQUEST_CODE_GRID
import com.brivofen.android.ottplayer.leanback.channelsmenu.REQUEST_CODE_CHANNELS
import com.brivofen.android.ottplayer.leanback.channelsmenu.REQUEST_CODE_CATEGORIES
import com.brivofen.android.ottplayer.EPG_GRID_TRACE
import com.brivofen.android.ottplayer.CHANNEL_LIST_CATEGORIES
import com.brivofen.android.ottplayer.CATEGORY_MENU
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.brivofen.android.ottplayer.Application
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.handler.ChannelsKeyEventHandler
import com.brivofen.android.ottplayer.utils.ToastUtil

/**
 * Acts as the playback fragment's ChannelsKeyEventHandler; the fragment reference and the isHP4406
 * flag are the state its key handling reads.
 */
class ChannelsActivity : AppCompatActivity(), ChannelsKeyEventHandler {

    /**
     * Stays null until getLayoutInflater first runs; getSystemService only returns it after that.
     */
    private var _layoutInflater: LayoutInflater? = null
    private var channelsPlaybackFragment: ChannelsPlaybackFragment? = null
    /**
     * Set once in onCreate; it gates the raw key codes 139, 140 and 267 in onKeyEvent.
     */
    private var isHP4406 = false

    /**
     * Runs at construction, before the activity's resources are first used, because
     * ContextThemeWrapper rejects applyOverrideConfiguration once resources exist.
     */
    init {
        // The application context is used because the activity has no base context yet while it is
        // being constructed.
        val wm = BaseApplication.getAppContext()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()

        wm.defaultDisplay.getRealMetrics(metrics)

        // Example: a 1920x1080 panel reporting 213 dpi is overridden to 320 dpi (DENSITY_XHIGH),
        // while one already at 320 dpi, or a 3840x2160 panel, is left alone.
        if (metrics.widthPixels == 1920 && metrics.heightPixels == 1080 && metrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
            val overrideConfiguration = Configuration()
            overrideConfiguration.setToDefaults()
            val tvOverrideConfiguration = Configuration()
            tvOverrideConfiguration.densityDpi = DisplayMetrics.DENSITY_XHIGH
            // The delta carries only densityDpi, so updateFrom changes just the density in the
            // default configuration.
            overrideConfiguration.updateFrom(tvOverrideConfiguration)

            applyOverrideConfiguration(overrideConfiguration)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channels)

        // The safe cast makes any context that is not this app's Application count as not HP4406.
        isHP4406 = (applicationContext as? Application)?.isHP4406() ?: false

        // If no fragment with this id is in the layout, this stays null and every later fragment
        // call here becomes a no-op.
        channelsPlaybackFragment = getChannelsPlaybackFragment()?.also {
            it.setKeyEventHandler(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A missing or empty channel id makes the new intent do nothing, so playback only changes
        // when a channel is named.
        val channelId = intent.extras?.getString("CHANNEL_ID_KEY")

        if (intent.extras == null || channelId.isNullOrEmpty()) {
            return
        }

        // Absent extras fall back to false and -1, and those defaults are passed straight to play.
        val startRecorded = intent.extras!!.getBoolean("FAVORITE_CHANNEL_ID_KEY", false)
        val startUtc = intent.extras!!.getLong("CHANNEL_EPG_START_KEY", -1)
        val channelPosition = intent.extras!!.getLong("CHANNEL_POSITION_KEY", -1)

        channelsPlaybackFragment?.play(channelId, startRecorded, startUtc, channelPosition)
    }

    /**
     * Only DPAD center is intercepted, and only while the overlay is initial or hidden and no
     * blocking view is shown. The fragment gets the event first. If it declines and no seek is in
     * progress, the overlay is hidden and the channel menu opens. Every other key goes to the
     * default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when(event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (shouldHandleDPadCenterButton()) {
                    if (channelsPlaybackFragment?.handleDCenterKeyEvent(event) == true) {
                        return true
                    }
                    else if (channelsPlaybackFragment?.isInSeek != true) {
                        channelsPlaybackFragment?.hideControlsOverlay(true)

                        channelsPlaybackFragment?.getCurrentlyPlayingEpg()?.let {
                            openChannelsMenu(it)

                        } ?: run {
                            // Returning false without calling super stops the center press from
                            // reaching the views when nothing is playing.
                            return false
                        }
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * All four conditions must hold; a missing fragment gives false, so center presses then fall
     * through to super.
     */
    private fun shouldHandleDPadCenterButton(): Boolean {
        return channelsPlaybackFragment?.let {
            !it.getIsChooserFragmentOn() &&
                    isStateInitialOrHidden() &&
                    !it.isLockedChannelViewVisible &&
                    !it.isNoSubscriptionViewVisible

        } ?: run { false }
    }

    private fun isStateInitialOrHidden() = channelsPlaybackFragment?.isStateInitial() == true || channelsPlaybackFragment?.isStateHidden() == true

    private fun getChannelsPlaybackFragment(): ChannelsPlaybackFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.playback_controls_fragment) as? ChannelsPlaybackFragment
        return fragment
    }

    /**
     * The wrapping inflater is built once and reused, so every inflation through the activity gets
     * the layout swap.
     */
    override fun getLayoutInflater(): LayoutInflater {
        return _layoutInflater ?: run {
            ChannelsActivityLayoutInflater(super.getLayoutInflater()).also {
                _layoutInflater = it
            }
        }
    }


    /**
     * Before getLayoutInflater has created the wrapper, this returns the platform inflater, which
     * does not swap layouts.
     */
    override fun getSystemService(name: String): Any? {
        if (Context.LAYOUT_INFLATER_SERVICE == name) {
            val inflater = _layoutInflater
            if (inflater != null) {
                return inflater
            }
        }
        return super.getSystemService(name)
    }



    // Swaps the leanback transport controls row layout for the app's own one
    private class ChannelsActivityLayoutInflater(val original: LayoutInflater) : LayoutInflater(original.context) {
        /**
         * Cloned inflaters are wrapped again, so the swap survives when child contexts clone the
         * inflater.
         */
        override fun cloneInContext(newContext: Context): LayoutInflater {
            return ChannelsActivityLayoutInflater(original.cloneInContext(newContext))
        }

        /**
         * Only the leanback transport controls row id is replaced; every other resource inflates
         * unchanged.
         */
        override fun inflate(resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
            val r = when (resource) {
                R.layout.lb_playback_transport_controls_row -> R.layout.channels_playback_transport_controls_row
                else -> resource
            }
            return original.inflate(r, root, attachToRoot)
        }

    }

    /**
     * Only ACTION_UP is acted on; down events return false. Keys that open a screen need a
     * non-null EPG and return false without one. A true result means the key was consumed.
     */
    override fun onKeyEvent(keyEvent: KeyEvent, epg: EPG?): Boolean {
        return if (keyEvent.action != KeyEvent.ACTION_UP) {
            false

        } else {
            when (keyEvent.keyCode) {

                // Starts the EPG grid trace before hiding the overlay and opening the grid.
                KeyEvent.KEYCODE_GUIDE -> {
                    if (epg == null) {
                        false
                    } else {
                        TraceHelper.startTrace(EPG_GRID_TRACE)
                        channelsPlaybackFragment?.hideControlsOverlay(false)
                        openEpgGrid(epg)
                        true
                    }
                }

                // Reports the key as consumed even when there is no current channel to toggle.
                KeyEvent.KEYCODE_PROG_YELLOW -> {
                    handleYellowButtonEvent()
                    true
                }

                // HP4406 remote: categories key
                140 -> {
                    // On other devices keycode 140 is not consumed, so normal handling continues.
                    if (isHP4406) {
                        if (epg == null) {
                            false
                        } else {
                            channelsPlaybackFragment?.hideControlsOverlay(false)
                            openCategories(epg)
                            true
                        }
                    } else {
                        false
                    }
                }

                // HP4406 remote: home key
                139 -> {
                    if (isHP4406) {
                        channelsPlaybackFragment?.hideControlsOverlay(false)

                        // A main intent with the home category asks the system to show the
                        // launcher.
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_HOME)

                        startActivity(intent)

                        true

                    } else {
                        false
                    }
                }

                // HP4406 remote: EPG grid key
                267 -> {
                    if (isHP4406) {
                        if (epg == null) {
                            false
                        } else {
                            TraceHelper.startTrace(EPG_GRID_TRACE)
                            channelsPlaybackFragment?.hideControlsOverlay(false)
                            openEpgGrid(epg)
                            true
                        }
                    } else {
                        false
                    }
                }

                KeyEvent.KEYCODE_SEARCH -> {
                    if (epg == null) {
                        false
                    } else {
                        channelsPlaybackFragment?.hideControlsOverlay(false)
                        openSearch(epg)
                        true
                    }
                }

                KeyEvent.KEYCODE_MENU -> {
                    if (epg == null) {
                        false
                    } else {
                        channelsPlaybackFragment?.hideControlsOverlay(false)
                        openChannelsMenu(epg)
                        true
                    }
                }

                else -> false
            }
        }
    }

    /**
     * If the launching intent asked for a result and the pending intent is sent, this activity
     * finishes. Otherwise it opens the menu itself in state 3. A null epg start or stop throws at
     * the !! operators.
     */
    private fun openCategories(epg: EPG) {
        TraceHelper.addNewTrace(CATEGORY_MENU, true)

        val categoriesIntent = Intent(this, ChannelsMenuActivity::class.java).apply {
            putExtra("selected_channel", epg.chan_id)
            putExtra(CURRENT_EPG_START_KEY, epg.start!!)
            putExtra(CURRENT_EPG_END_KEY, epg.stop!!)
            putExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_ACTION", "open_categories")
        }

        if (maybeSendActivityResult(categoriesIntent)) {
            finish()

        } else {
            categoriesIntent.putExtra("channels_menu_state", 3)
            startActivityForResult(categoriesIntent, REQUEST_CODE_CATEGORIES)
        }
    }

    /**
     * Unlike categories and grid, this path always starts the list activity for a result, with
     * state 1 and no pending-result hand-off.
     */
    private fun openChannelsMenu(epg: EPG) {
        TraceHelper.addNewTrace(CHANNEL_LIST_CATEGORIES, true)

        val channelListIntent = Intent(this, ChannelController.getChannelListActivity()).apply {
            putExtra(CURRENT_EPG_START_KEY, epg.start!!)
            putExtra(CURRENT_EPG_END_KEY, epg.stop!!)
            putExtra("channels_menu_state", 1)
        }

        startActivityForResult(channelListIntent, REQUEST_CODE_CHANNELS)
    }

    /**
     * Search starts in state 2 as a plain start, so no result comes back here.
     */
    private fun openSearch(epg: EPG) {
        val searchIntent = Intent(this, ChannelsMenuActivity::class.java).apply {
            putExtra(CURRENT_EPG_START_KEY, epg.start!!)
            putExtra(CURRENT_EPG_END_KEY, epg.stop!!)
            putExtra("channels_menu_state", 2)
        }

        startActivity(searchIntent)
    }

    /**
     * Mirrors openCategories with the grid action; the fallback opens the menu in state 5 under
     * REQUEST_CODE_GRID.
     */
    private fun openEpgGrid(currentEpg: EPG) {
        val epgGridIntent = Intent(this, ChannelsMenuActivity::class.java).apply {
            putExtra("selected_channel", currentEpg.chan_id)
            putExtra(CURRENT_EPG_START_KEY, currentEpg.start!!)
            putExtra(CURRENT_EPG_END_KEY, currentEpg.stop!!)
            putExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_ACTION", "open_epg_grid")
        }

        if (maybeSendActivityResult(epgGridIntent)) {
            finish()

        } else {
            epgGridIntent.putExtra("channels_menu_state", 5)
            startActivityForResult(epgGridIntent, REQUEST_CODE_GRID)
        }
    }

    /**
     * Does nothing without a current channel. The favorite status is read before the toggle, so
     * the success message describes the action taken. An error callback is passed only when
     * adding.
     */
    private fun handleYellowButtonEvent() {
        ChannelController.getCurrentChannel()?.let {
            val isUserFavorite = ChannelController.isChannelFavorite(it)

            val localSuccessCallback = {
                successCallback(isUserFavorite)
            }

            if (isUserFavorite) {
                ChannelController.removeChannelFromFavorites(it, localSuccessCallback)

            } else {
                ChannelController.addFavoriteChannel(it, localSuccessCallback, { errorCallback() })
            }
        }
    }

    // Hands the action back through the caller's pending result when one was requested
    private fun maybeSendActivityResult(resultIntent: Intent): Boolean {
        // onNewIntent here never calls setIntent, so this reads the intent that launched the
        // activity.
        val intent = intent

        return if (intent == null ||
            intent.extras == null ||
            !intent.getBooleanExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_RESULT_REQUESTED", false)) {

            false
        } else {
            var isSent = false
            try {
                // A failed cast or send is swallowed and leaves isSent false, so the caller falls
                // back to starting the menu activity itself.
                val pendingIntent = intent.extras?.get("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT") as PendingIntent?
                pendingIntent?.send(this, Activity.RESULT_OK, resultIntent)
                isSent = pendingIntent != null
            }
            catch (e: Exception) {
            }

            isSent
        }
    }

    /**
     * isFavorite is the state before the toggle: true means the channel was just removed. Channel
     * data is then refreshed and settings are saved to the server.
     */
    private fun successCallback(isFavorite: Boolean) {
        val message = getString(if (isFavorite) R.string.favorites_success_remove_msg else R.string.favorites_success_add_msg)
        ToastUtil.showStyledToastMessage(this, message)
        ChannelController.onChannelsDataChanged()

        SettingsHelper.saveSettingsOnServer()
    }

    /**
     * Shown when adding a favorite fails. It still refreshes channel data and saves settings, the
     * same as the success path.
     */
    fun errorCallback() {
        val message = getString(R.string.favorites_limit_reached_warning)
        ToastUtil.showStyledToastMessage(this, message)
        ChannelController.onChannelsDataChanged()

        SettingsHelper.saveSettingsOnServer()
    }
}
