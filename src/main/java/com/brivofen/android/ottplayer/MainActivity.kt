/*
 * Runs the full-screen player. onCreate attaches or reuses the PlaybackFragment and, when
 * ChannelController holds no channels, loads channels and settings before choosing what to play.
 * Remote keys pass through dispatchKeyEvent: the locked-channel view sees them first, channel and
 * D-pad up/down keys zap, and centre or enter brings up the mini EPG. Showing and hiding the
 * overlay run on one main-thread handler, so each can cancel the other. The selected index in
 * ChannelController is the state that zap reads and every play path writes.
 */
package com.brivofen.android.ottplayer

import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_END_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_START_KEY
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.controller.EPGController
import com.brivofen.android.ottplayer.leanback.PlaybackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.SettingsWrapper
import com.brivofen.android.ottplayer.utils.PreferenceStorage
import com.brivofen.android.ottplayer.views.LockedChannelLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

/**
 * The legacy TV screen that the root login leads to: it hosts PlaybackFragment, plays the channel
 * asked for in the "chan_id"/"start" extras (or the last one played), covers a locked channel with
 * LockedChannelLayout until its PIN is entered, zaps with channel up/down and opens the channels
 * menu for the menu name that utils.openMenu sends as the intent action.
 */
class MainActivity : BaseActivity() {

    /**
     * Given to the fragment through setOnControlsKeyListener. The object built in onCreate opens
     * the categories menu (state 3) and focuses the fragment's view only when called with true.
     */
    interface OnControlsEventListener {
        fun openCategories()
        fun requestFocus(hasFocus: Boolean)
    }

    @JvmField
    val controller: IVideoPlaybackController = object : IVideoPlaybackController {
        override fun nextChannel() {
            zap(1)
        }

        override fun previousChanel() {
            zap(-1)
        }
    }

    /**
     * A main-looper handler for both runnables, so they run on the UI thread and each can cancel
     * the other.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val showControlsRunnable = Runnable { playbackFragment?.changeMiniEpgFocus(true) }
    private val hideControlsRunnable = Runnable { playbackFragment?.hideControlsOverlay(true) }

    private var playbackFragment: PlaybackFragment? = null
    private lateinit var lockedChannelLayout: LockedChannelLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lockedChannelLayout = findViewById(R.id.main_locked_channel_layout)
        // Reuses a fragment that the manager restored into the container and creates one only when
        // none is there. commitNow adds it at once, so the calls below reach an added fragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.main_playback_container) as? PlaybackFragment
            ?: PlaybackFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.main_playback_container, it).commitNow()
            }
        fragment.setOnControlsKeyListener(object : OnControlsEventListener {
            override fun openCategories() {
                openChannelsMenu("open_categories")
            }

            override fun requestFocus(hasFocus: Boolean) {
                if (hasFocus) fragment.view?.requestFocus()
            }
        })
        playbackFragment = fragment
        // With an empty channel list, playback waits until loadChannels finishes; otherwise the
        // requested channel starts right away.
        if (ChannelController.getChannelList().isEmpty()) {
            loadChannels { playRequestedChannel(intent) }
        } else {
            playRequestedChannel(intent)
        }
        // openChannelsMenu ignores names it does not know, so an ordinary launch action opens no
        // menu.
        intent.action?.let { openChannelsMenu(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent see this one. Without "chan_id", the current
        // playback stays and only a menu may open.
        setIntent(intent)
        if (intent.hasExtra("chan_id")) {
            playRequestedChannel(intent)
        }
        intent.action?.let { openChannelsMenu(it) }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        // Drops every queued show or hide, so none of them reaches the fragment while the screen
        // is stopped.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun shouldUseDefaultOpenMenu() = true

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        event ?: return false
        // The PIN view sees keys first while it is visible. Keys it does not take go on to the
        // handling below.
        if (lockedChannelLayout.visibility == View.VISIBLE && lockedChannelLayout.handleKeyEvent(event)) {
            return true
        }
        val overlayVisible = playbackFragment?.isControlsOverlayVisible == true
        when (event.keyCode) {
            // Channel keys always zap. D-pad up and down zap only while the overlay is hidden and
            // otherwise go to super. Both key actions are consumed, but the zap happens once, on
            // ACTION_UP.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP || !overlayVisible) {
                if (event.action == KeyEvent.ACTION_UP) controller.nextChannel()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || !overlayVisible) {
                if (event.action == KeyEvent.ACTION_UP) controller.previousChanel()
                return true
            }
            // Centre or enter opens the overlay only while it is hidden; while it shows, the key
            // falls through to super.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (!overlayVisible) {
                if (event.action == KeyEvent.ACTION_UP) startShowControlsRunnable()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHandleClockEvent(event: HandleClockEvent) {
        playbackFragment?.toggleClock(event.visibility)
    }

    override fun playChannel(chanId: String) {
        playChannelItem(ChannelController.getChannelItemByID(chanId))
    }

    fun playChannelItem(channel: ChannelItem?) {
        channel ?: return
        // The selected channel, as PlaybackFragment.playEpgFromChannel sets it for the mini EPG.
        ChannelController.setCurrentSelectedChannelIndex(
            ChannelController.getChannelIndexByID(channel, ChannelController.getAllVisibleChannels())
        )
        ChannelController.setChannel(channel)
        // A null isLocked counts as unlocked. For a locked channel, the overlay hides without
        // animation and the PIN view shows over the player instead of playback starting.
        if (channel.isLocked == true) {
            playbackFragment?.hideControlsOverlay(false)
            changeMainView(true)
            lockedChannelLayout.updateChannelLogo(channel)
            lockedChannelLayout.showPassword(channel)
        } else {
            changeMainView(false)
            playbackFragment?.playChannel(channel)
        }
    }

    /** True covers the player with the locked-channel view, false shows the player. */
    fun changeMainView(isLocked: Boolean) {
        lockedChannelLayout.visibility = if (isLocked) View.VISIBLE else View.GONE
    }

    fun startShowControlsRunnable() {
        // Clearing a queued hide keeps it from closing the overlay that was just opened. Clearing
        // a queued show lets quick repeated presses post only one.
        handler.removeCallbacks(hideControlsRunnable)
        handler.removeCallbacks(showControlsRunnable)
        handler.post(showControlsRunnable)
    }

    fun hideMiniEpgWithDelay(delayMillis: Int) {
        // Each call restarts the countdown, so the overlay hides delayMillis after the last call.
        // Example: calls at 0 ms and 2000 ms with 5000 hide it at 7000 ms.
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, delayMillis.toLong())
    }

    fun hideControlsOverlay(runAnimation: Boolean) {
        handler.removeCallbacks(showControlsRunnable)
        playbackFragment?.hideControlsOverlay(runAnimation)
    }

    private fun zap(offset: Int) {
        val channels = ChannelController.getAllVisibleChannels()
        if (channels.isEmpty()) return
        // The list wraps at both ends.
        val index = (ChannelController.getCurrentSelectedChannelIndex() + offset + channels.size) % channels.size
        // Example: with 5 channels, index 4 and +1 give (4+1+5)%5 = 0, and index 0 and -1 give
        // (0-1+5)%5 = 4. Adding the size keeps the sum non-negative before the modulo.
        playChannelItem(channels[index])
    }

    private fun playRequestedChannel(intent: Intent) {
        // The "chan_id" extra wins over the last played id. A null or empty id falls back to the
        // first channel, and an id with no matching channel stops here.
        val channelId = intent.getStringExtra("chan_id") ?: PreferenceStorage.lastChannelId
        val channel = if (channelId.isNullOrEmpty()) {
            ChannelController.getChannelByIndex(0)
        } else {
            ChannelController.getChannelItemByID(channelId)
        } ?: return
        val start = intent.getLongExtra("start", 0L)
        // Example: start 0, the default when the extra is missing, plays live through
        // playChannelItem. A positive start hands start to playEpgFromChannel. A locked channel
        // ignores start, so the PIN is still asked.
        if (start > 0 && channel.isLocked != true) {
            ChannelController.setCurrentSelectedChannelIndex(
                ChannelController.getChannelIndexByID(channel, ChannelController.getAllVisibleChannels())
            )
            changeMainView(false)
            playbackFragment?.playEpgFromChannel(channel, start, 0)
        } else {
            playChannelItem(channel)
        }
    }

    /**
     * The channels and the user's saved settings, as the launcher loads them. The answers may come
     * on the HTTP client's thread, so they are handled on the main thread.
     */
    private fun loadChannels(onLoaded: () -> Unit) {
        // Settings are requested only after the channels arrive. A settings failure still
        // completes the load, with null settings, so no saved preferences are applied.
        MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(response: ChannelsResponse?) {
                response ?: return
                MHApi.getInstance().getSettings(object : ARestService.WrapperCallback<SettingsWrapper> {
                    override fun success(settings: SettingsWrapper?) {
                        runOnUiThread { onSettings(settings) }
                    }

                    fun onSettings(settings: SettingsWrapper?) {
                        // The answer may come after the screen is gone; in that case nothing is
                        // applied and onLoaded is skipped.
                        if (isDestroyed) return
                        val channels = arrayListOf(*response.data.values.toTypedArray())
                        if (settings != null) {
                            SettingsHelper.onSettingsReceived(settings)
                            EPGController.getInstance().setEpgPreffs(applicationContext, settings.epgPreffs)
                            ChannelController.setUnlockChannelPeriod(settings.unlockChannelPeriod)
                            ChannelController.setIsClockAlwaysOn(settings.isClockAlwaysOn)
                            ChannelController.updateChannelSettings(channels, settings.savedChannelPreffs, settings.savedDeviceSettingsItemList)
                        } else {
                            ChannelController.updateChannelSettings(channels, null, null)
                        }
                        ChannelController.sortChannelList()
                        ChannelController.onChannelsDataChanged()
                        onLoaded()
                    }

                    override fun failure(call: Call<SettingsWrapper>?, t: Throwable?) {
                        runOnUiThread { onSettings(null) }
                    }
                })
            }

            override fun failure(call: Call<ChannelsResponse>?, t: Throwable?) {
            }
        })
    }

    private fun openChannelsMenu(menu: String) {
        // The menu names of utils.openMenu, as ChannelsMenuActivity's states.
        val state = when (menu) {
            "open_channel_list" -> 1
            "open_search" -> 2
            "open_categories" -> 3
            "open_settings", "open_subs", "open_audio" -> 4
            "open_epg_grid" -> 5
            else -> return
        }
        // Example: "open_subs" gives state 4, the same as settings and audio. The playing
        // programme's channel, start and stop are added only when the fragment has one.
        val epg = playbackFragment?.video
        val menuIntent = Intent(this, ChannelsMenuActivity::class.java)
            .putExtra("channels_menu_state", state)
        if (epg != null) {
            menuIntent.putExtra("selected_channel", epg.chan_id)
                .putExtra(CURRENT_EPG_START_KEY, epg.start)
                .putExtra(CURRENT_EPG_END_KEY, epg.stop)
        }
        startActivity(menuIntent)
    }

    companion object {
        @JvmField
        var fastScrollEnabled = false
    }
}
