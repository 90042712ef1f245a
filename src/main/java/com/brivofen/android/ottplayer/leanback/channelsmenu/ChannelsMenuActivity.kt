/*
 * Hosts the main menu fragment and closes itself after two minutes with no released key. The timer
 * starts in onResume, restarts on every key release in dispatchKeyEvent, and is cleared in onStop
 * or when a StopHandlerEvent arrives. EventBus delivery is active only between onStart and onStop.
 * Remote shortcut keys are turned into menu ids for the fragment, and Back is offered to the
 * fragment before the default handling. The fragment is hidden on pause while it shows the
 * settings page and is shown again when fragments resume.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.HeaderItemClickedEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.utils.ExitAppUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ChannelsMenuActivity : LeanbackActivity() {

    /**
     * Found once in onCreate from the layout; it stays null if that fragment is missing or of
     * another type, and then shortcut keys open nothing.
     */
    private var mainFragment: MainMenuBrowseFragment? = null
    /**
     * Receives every non-null key event before it is handled, so observers see both presses and
     * releases.
     */
    val keyEventObserver = MutableLiveData<KeyEvent>()

    /**
     * Bound to the main looper, so finish runs on the main thread.
     */
    private val closeChannelsMenuHandler = Handler(Looper.getMainLooper())
    private val closeChannelsMenuRunnable = Runnable {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels_list)
        mainFragment = supportFragmentManager.findFragmentById(R.id.channel_list_browser_fragment) as? MainMenuBrowseFragment
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, 2*60*1000)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        mainFragment?.let { fragment: MainMenuBrowseFragment? ->
            if (fragment!!.isHidden) {
                supportFragmentManager.beginTransaction().show(fragment).commit()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mainFragment?.let { fragment: MainMenuBrowseFragment? ->
            if (fragment!!.getMainFragment() is SettingsRowFragment) {
                supportFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        if (event == null) {
            return false
        }

        keyEventObserver.value = event

        // Only key releases count as activity, so a held key does not keep restarting the timer.
        if (event.action == KeyEvent.ACTION_UP) {
            resetInactivityCloseMenuTimer()
        }

        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                // Each shortcut passes a fixed menu id to openMenu. MENU, INFO and YELLOW share
                // one id. SETTINGS and RED share another, and so do GUIDE and GREEN.
                return handleNavigationButtonPressed(event, 3)
            }
            KeyEvent.KEYCODE_SEARCH -> {
                return handleNavigationButtonPressed(event, 2)
            }
            KeyEvent.KEYCODE_INFO -> {
                return handleNavigationButtonPressed(event, 3)
            }
            KeyEvent.KEYCODE_GUIDE -> {
                return handleNavigationButtonPressed(event, 5)
            }
            KeyEvent.KEYCODE_SETTINGS -> {
                return handleNavigationButtonPressed(event, 4)
            }
            KeyEvent.KEYCODE_PROG_RED -> {
                return handleNavigationButtonPressed(event, 4)
            }
            KeyEvent.KEYCODE_PROG_GREEN -> {
                return handleNavigationButtonPressed(event, 5)
            }
            KeyEvent.KEYCODE_PROG_YELLOW -> {
                return handleNavigationButtonPressed(event, 3)
            }
            KeyEvent.KEYCODE_PROG_BLUE -> {
                return handleNavigationButtonPressed(event, 1)
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back is consumed only on release and only if the fragment handled it; in every
                // other case, including the press, the default handling runs.
                if (event.action == KeyEvent.ACTION_UP && mainFragment != null && mainFragment!!.onBack()) {
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true for both press and release, so the key never reaches the default handling; the
     * activity closes only when the release opens a menu.
     */
    private fun handleNavigationButtonPressed(event: KeyEvent, menuId: Int): Boolean {
        if (event.action == KeyEvent.ACTION_UP && mainFragment?.openMenu(menuId) == true) {
            this.finish()
        }
        return true
    }

    /**
     * Removes any pending close before posting a new one, so only one close is scheduled;
     * 2*60*1000 ms is two minutes.
     */
    private fun resetInactivityCloseMenuTimer() {
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, 2*60*1000)
    }

    @Subscribe
    fun stopCloseHandler(stopHandlerEvent: StopHandlerEvent) {
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    @Subscribe
    fun onHeaderItemClicked(headerItemClicked: HeaderItemClickedEvent) {
        // Only the category "17" is handled here, by exiting the app; this activity ignores every
        // other header click.
        when(headerItemClicked.headerItemCategory) {
            "17" -> {
                ExitAppUtil.exitApp(this)
            }
        }
    }
}
