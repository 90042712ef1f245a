/*
 * Hosts the channel list fragment and reacts to its ChannelListViewModel. An EPG context-menu
 * request from the view model opens ContextMenuActivity for a result, and a "play" or "search"
 * result then starts playback or a search screen. A two-minute inactivity timer finishes the
 * activity. The timer is started on resume, restarted on each key release and cancelled on pause.
 * Key releases also toggle the selected channel's favorite state or close the list, depending on
 * the isHP4406 flag.
 */
package com.brivofen.android.ottplayer.channellistbulsat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.Application
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.menu.ContextMenuActivity
import com.brivofen.android.ottplayer.search.bbox.TranslucentSearchActivity
import com.brivofen.android.ottplayer.utils.playEpg
import org.greenrobot.eventbus.EventBus

class BulsatChannelListActivity : BaseActivity() {

    private lateinit var viewModel: ChannelListViewModel
    private var mainFragment: BulsatcomChannelListFragment? = null
    /**
     * Read once, when the activity is constructed; false if the application object is not the
     * app's Application class.
     */
    private val isHP4406: Boolean = (BaseApplication.getAppContext() as? Application)
        ?.let { it.isHP4406 } ?: false

    /**
     * Used only for the inactivity close, so removeCallbacksAndMessages(null) clears exactly the
     * pending close.
     */
    private val closeChannelsMenuHandler = Handler(Looper.getMainLooper())
    private val closeChannelsMenuRunnable = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bulsatcom_channels)

        viewModel = ViewModelProvider(this, LauncherViewModelFactory(this.application))
            .get(ChannelListViewModel::class.java)

        mainFragment =
            supportFragmentManager.findFragmentById(R.id.main_fragment) as? BulsatcomChannelListFragment
        initObservers()
    }

    private fun initObservers() {
        viewModel.epgContextMenuData.observe(this) {
            // Null values are ignored, so the reset below does not reopen anything.
            it?.let { openContextEpgScreen(it.first, it.second) }
        }
    }

    private fun openContextEpgScreen(epg: EPG, fromFavoritesChannel: Boolean): Intent {

        val intent = Intent(this, ContextMenuActivity::class.java)
        intent.putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg)
        intent.putExtra("fromFavoriteChannel", fromFavoritesChannel)
        // Clearing the data stops the same request from being delivered again and reopening the
        // menu.
        viewModel.resetEpgContextMenuData()
        // 459 is the request code that onActivityResult matches.
        startActivityForResult(intent, 459)
        return intent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 459 with non-null data is acted on; anything else is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                459 -> {
                    data?.let { handleContextMenuAction(it) }
                }
            }
        }
    }

    private fun handleContextMenuAction(data: Intent) {
        // A missing or unknown action does nothing.
        when (data.getStringExtra("action")) {
            "play" -> {
                // Returns quietly if the EPG extra is missing or is not an EPG.
                val epg = data.extras?.get("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG") as? EPG ?: return
                playEpg(this, epg.chan_id, epg.start, viewModel.isFavorite, -1L)
            }
            "search" -> {
                val searchText = data.getStringExtra("epgTitle")
                val searchIntent = Intent(this, TranslucentSearchActivity::class.java).apply {
                    putExtra("epgTitle", searchText)
                }
                startActivity(searchIntent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // Cancelling on pause keeps the activity from finishing itself while it is in the
        // background or behind the context menu.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // 120000 ms is two minutes; each resume starts a full new period.
        closeChannelsMenuHandler.postDelayed(
            closeChannelsMenuRunnable,
            120000L
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) {
            return false
        }
        // Only key releases count as activity, so a held key does not restart the close timer
        // until it is let go.
        if (event.action == KeyEvent.ACTION_UP) {
            resetInactivityCloseMenuTimer()

            // Yellow is consumed only when inner channel navigation is inactive. Otherwise it
            // falls through to the device-specific close checks and then to default dispatch.
            if (!viewModel.innerChannelNavigationActive && event.keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
                viewModel.updateCurrentSelectedChannelFavoritesState()
                return true
            } else if (isHP4406) {
                if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                    finish()
                    return true
                }
            } else {
                if (event.keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                    finish()
                    return true
                }
            }
        }
        // Key-down events and unhandled releases get default dispatch.
        return super.dispatchKeyEvent(event)
    }

    private fun resetInactivityCloseMenuTimer() {
        // Removing before posting leaves at most one pending close, always two minutes after the
        // latest key release.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        closeChannelsMenuHandler.postDelayed(
            closeChannelsMenuRunnable,
            120000L
        )
    }
}
