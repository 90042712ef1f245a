package com.brivofen.android.ottplayer.leanback.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.PermissionChecker
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.zenvarel.otaupgrade.UpdateService
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.InformationDialogFragment
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveCategoryUi
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveViewModel
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.AppEntry
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.VerticalGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodActivity
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsActivity
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryUi
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryFragment
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem
import com.brivofen.android.ottplayer.model.StaticEpgObject
import com.brivofen.android.ottplayer.receiver.NetworkBroadcastReceiver
import com.brivofen.android.ottplayer.utils.PreferenceStorage
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.EpgDetailsView
import com.brivofen.android.ottplayer.R
import java.util.Calendar

class LauncherActivity : FragmentActivity() {

    // ------- lifecycle/init -------

    private fun initNotifications() {
        // Without notification access, the indicator is hidden and no loader is started.
        if (PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_NOTIFICATIONS") != PermissionChecker.PERMISSION_GRANTED) {
            findViewById<ConstraintLayout>(R.id.notifications_indicator).visibility = View.GONE
            return
        }
        val NOTIF_CONTENT_PROVIDER_COUNT_URI = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications/count")
        val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
                return CursorLoader(this@LauncherActivity, NOTIF_CONTENT_PROVIDER_COUNT_URI, null, null, null, null)
            }

            override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
                updateCursor(data)
            }

            override fun onLoaderReset(loader: Loader<Cursor>) {
                // Passing null on reset drops any use of a cursor that the loader is about to
                // close.
                updateCursor(null)
            }
        }
        // The loader with id 2 is reused across configuration changes, so callbacks get the cached
        // cursor instead of a new query.
        notificationLoaderManager = LoaderManager.getInstance(this).initLoader(2, null, loaderCallbacks)
        notificationLoaderManager.startLoading()
    }

    private val isHP4406 = Build.MANUFACTURER == "Amlogic" && Build.MODEL == "HP4406"

    private val isM8S = Build.MANUFACTURER == "Amlogic" && Build.MODEL == "M8S"

    private val networkReceiver = NetworkBroadcastReceiver()

    private var pagePosition = 0

    private val onFocusSearchListener = BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
        focusSearch(focused, direction)
    }

    private val onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
        override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
            return false
        }

        override fun onRequestChildFocus(child: View?, focused: View?) {
        }
    }


    private fun focusSearch(focused: View?, direction: Int): View? {
        val fragment = contentFragment
        return if (
            direction == View.FOCUS_DOWN &&
            (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1)
        ) {
            var aux = focused
            // While the information dialog is shown, the header items keep their focusability and
            // focus stays on the current view.
            if (aux != null && fragment is InformationDialogFragment) {
                aux = null
            }
            // Making only the header item being left focusable means a later focus search back
            // into the header lands on that same item rather than on its neighbours.
            if (aux != null) {
                // Only the header item we are leaving stays focusable
                val headerChildrenCount = (findViewById<ConstraintLayout>(R.id.header_container)).childCount
                for (i in 0 until headerChildrenCount) {
                    val child = (findViewById<ConstraintLayout>(R.id.header_container)).getChildAt(i)
                    child.isFocusable = child == aux
                }
            }

            // These fragments take focus through the fragment container; the other content
            // fragments go through the main container.
            return if (
                fragment is SubcategoryFragment ||
                fragment is com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment ||
                fragment is VerticalGridFragment
            ) {
                (findViewById<FrameLayout>(R.id.fragment_container))
            } else {
                if (fragment is InformationDialogFragment) {
                    focused
                } else {
                    (findViewById<ConstraintLayout>(R.id.main_container))
                }
            }
        } else if (
            direction == View.FOCUS_UP &&
            (findViewById<ConstraintLayout>(R.id.header_container).hasFocus())
        ) {
            // Returning the focused view keeps focus in place, so pressing up inside the header
            // never leaves it.
            focused
        } else if (
            (direction == View.FOCUS_UP) &&
            (findViewById<ConstraintLayout>(R.id.main_container).indexOfChild(focused) > -1)
        ) {
            (findViewById<ConstraintLayout>(R.id.header_container))
        } else {
            // A null result leaves the focus search to the default behaviour of the frame.
            null
        }
    }

    private fun onItemViewClicked(viewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        when (item) {
            is AppEntry -> {
                item.startActivity(this)
            }
            is ChannelItem -> {
                onEpgClicked(item.currentEpg, item is FavoriteChannelItem)
            }
            is EPGVOD -> {
                val intent = Intent(this, VodActivity::class.java)
                intent.putExtra("key-content-epg", item as Parcelable)
                startActivity(intent)
            }
            is EPG -> {
                val timeNow = ServerTimeHelper.getCurrentTimeInSecconds()
                // The start time is compared with server time rather than device time, and the
                // start must not be null. A programme still in the future gets its reminder
                // toggled; one already started is played.
                if (item.start!! > timeNow) {
                    // Future programme: toggle its reminder instead of playing it
                    if (viewHolder is AbstractCardViewHolder) {
                        this.toggleReminder(viewHolder, item, timeNow)
                    }
                } else {
                    // The favourite flag comes from the channel of the grid row, since an EPG item
                    // does not carry it.
                    onEpgClicked(item, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
                }
            }
            is VodCategoryUi -> {
                showVodCategoryFragment(item.vodCategory)
            }
            is ArchiveCategoryUi -> {
                showArchiveCategory(item.category)
            }
            is StaticEpgObject -> {
                showFavoriteAssets()
            }
        }
    }

    private var shouldUnbindOtaUpdateService = false
    /**
     * The update service is bound only when the manufacturer check fails; devices matching the
     * manufacturer name skip it.
     */
    private val shouldCheckForOtaUpdate = Build.MANUFACTURER != "Amlogic"
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    lateinit var viewModel: LauncherViewModel
    lateinit var archiveViewModel: ArchiveViewModel
    private lateinit var notificationLoaderManager: Loader<Cursor>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)

        findViewById<BrowseFrameLayout>(R.id.home_frame).setOnFocusSearchListener(onFocusSearchListener)
        findViewById<BrowseFrameLayout>(R.id.home_frame).setOnChildFocusListener(onChildFocusListener)
        // Both view models come from the same factory and are scoped to this activity.
        val factory = LauncherViewModelFactory(application)
        viewModel = ViewModelProvider(this, factory).get(LauncherViewModel::class.java)
        archiveViewModel = ViewModelProvider(this, factory).get(ArchiveViewModel::class.java)

        // The first screen is shown before the player is handed to the details view and before the
        // listeners and observers are set up.
        showScreen0()

        findViewById<EpgDetailsView>(R.id.epg_details_view).player = player


        if (shouldCheckForOtaUpdate) {
            val packageManager = this.packageManager
            val componentName = ComponentName(this, UpdateService::class.java)
            try {
                // The service component is enabled before binding, since a disabled component
                // cannot be bound. The 0 flag lets the system kill the app if the enabled state
                // changes.
                if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
                }
                val serviceIntent = Intent(this, UpdateService::class.java)
                // The bind result is stored so that the service is unbound later only if the bind
                // succeeded. Failures are swallowed, so an error here never stops the launcher
                // from starting.
                shouldUnbindOtaUpdateService = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
            }
        }

        initListeners()
        initObservers()
        initCarouselSlider()

        initNotifications()

        // This receiver has to be unregistered when the activity is destroyed to avoid leaking it.
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        (findViewById<BrowseFrameLayout>(R.id.home_frame)).requestFocus()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null) {
            return
        }

        when (intent.action) {
            Intent.ACTION_ALL_APPS -> {
                // The target view is made focusable before requesting focus, because header items
                // may have been made non-focusable during earlier focus searches.
                findViewById<AppCompatTextView>(R.id.tv_apps).isFocusable = true
                findViewById<AppCompatTextView>(R.id.tv_apps).requestFocus()
            }
            Intent.ACTION_MAIN -> {
                // Only a HOME launch resets focus to the logo and scrolls the grid back to its
                // first item. Other MAIN intents are ignored.
                if (intent.categories.contains(Intent.CATEGORY_HOME)) {
                    findViewById<ImageView>(R.id.tv_logo).isFocusable = true
                    findViewById<ImageView>(R.id.tv_logo).requestFocus()

                    val grid = contentFragment
                    if (grid is LauncherGridFragment) {
                        grid.adapter.notifyItemRangeChanged(0, grid.adapter.size())
                        grid.selectedPosition = 0
                    }
                }
            }
            else -> {
                // we do not regard other actions
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Device-specific remote keys are matched by manufacturer and model, so the same key codes
        // behave normally on other devices.
        if ((isHP4406 && keyCode == KeyEvent.KEYCODE_F10) ||
                (isM8S && keyCode == KeyEvent.KEYCODE_MENU)
        ) {
            // Jump to the archive page, resetting it if it is already shown
            if ((findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(findViewById<AppCompatTextView>(R.id.tv_archive))
                            == pagePosition)) {
                val fragment = contentFragment
                if ((fragment is RowsSupportFragment) &&
                        (fragment.tag == "TAG_ARCHIVE_HOME")
                ) {
                    fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.size())
                    fragment.selectedPosition = 0
                } else {
                    // A null name with the inclusive flag pops every entry, so the archive home
                    // starts from an empty back stack.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    showArchiveHome()
                }
            }
            findViewById<AppCompatTextView>(R.id.tv_archive).isFocusable = true
            findViewById<AppCompatTextView>(R.id.tv_archive).requestFocus()

            return true
        } else if (
                ((isHP4406 && keyCode == KeyEvent.KEYCODE_STEM_3) || (isM8S &&
                        (
                                keyCode == KeyEvent.KEYCODE_PROG_GREEN ||
                                        keyCode == KeyEvent.KEYCODE_GUIDE
                                )
                        ))
        ) {
            findViewById<AppCompatTextView>(R.id.tv_program).isFocusable = true
            findViewById<AppCompatTextView>(R.id.tv_program).requestFocus()
            return true
        } else if (isHP4406 && keyCode == KeyEvent.KEYCODE_F9) {
            // With an empty channel list the key is returned unhandled and no playback is
            // attempted.
            if (ChannelController.getChannelList().isEmpty()) {
                return false
            }

            // Play the last watched channel, or the first one if none was saved
            tryNetworkDependantAction {
                val lastWatchedId = PreferenceStorage.getLastChannelId()
                val listOfChannelItems = ChannelController.getChannelsList()
                if (lastWatchedId.isNullOrEmpty()) {
                    val chId = listOfChannelItems.firstOrNull()?.id ?: return@tryNetworkDependantAction
                    playEpg(chId, -1L)
                } else {
                    playEpg(lastWatchedId, -1L)
                }
            }
            return true
        } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (isHP4406 && keyCode == KeyEvent.KEYCODE_F7)) {
            startSearchActivity()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        } else if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
            if (!findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
                return false
            }
            val f = contentFragment
            if (f is RowsSupportFragment) {
                val rowViewHolder = f.getRowViewHolder(f.selectedPosition)

                // Only act when the selected card itself holds focus; if focus sits elsewhere in
                // the row, the key is returned unhandled so the default handling still sees it.
                if ((rowViewHolder?.selectedItemViewHolder?.view?.hasFocus() == true)) {
                    val item = rowViewHolder.selectedItem
                    if (item is ChannelItem) {
                        viewModel.updateChannelFavoritesState(item)
                        return true
                    }
                } else {
                    return false
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_PROG_RED ||
                        keyCode == KeyEvent.KEYCODE_PROG_GREEN ||
                        keyCode == KeyEvent.KEYCODE_PROG_BLUE ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            if (!findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
                return false
            }

            var buttonDisabled = false

            val f = contentFragment
            if (f is RowsSupportFragment) {
                val rowViewHolder = f.getRowViewHolder(f.selectedPosition)

                // Same focus rule as the yellow key: without a focused selected card, the key
                // falls through unhandled.
                if ((rowViewHolder?.selectedItemViewHolder?.view?.hasFocus() == true)) {
                    val item = rowViewHolder.selectedItem
                    if (item is EPG || item is ChannelItem) {
                        buttonDisabled = true
                    }
                } else {
                    return false
                }
            } else if (f is com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment) {
                buttonDisabled = true
            }
            // For programme and channel cards, and for the EPG grid, the colour and record keys
            // are consumed and only show a toast. Any other content returns false so the key can
            // still reach the default handling.
            if (buttonDisabled) {
                ToastUtil.showStyledToastMessage(this, "Бутонът е временно изключен")
                return true
            }
            return false
        }
        return super.onKeyUp(keyCode, event)
    }

    companion object {
        val PRICE_INDEXATION_NOTICE_DATE_THRESHOLD = Calendar.getInstance().apply {
            set(2017, 10, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

    }
}
