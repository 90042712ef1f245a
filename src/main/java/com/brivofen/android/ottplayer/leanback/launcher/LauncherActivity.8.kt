package com.brivofen.android.ottplayer.leanback.launcher

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.brivofen.android.ottplayer.LoadingActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.InformationDialogFragment
import com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.utils.network.NetworkConnectionUtil
import com.brivofen.android.ottplayer.views.EpgDetailsView
import org.greenrobot.eventbus.EventBus

class LauncherActivity : FragmentActivity() {

    lateinit var autoScroller: AutoScroller

    private var onPageSelectedIntent: Intent? = null

    private var pagePosition: Int = 0

    lateinit var viewModel: LauncherViewModel

    private lateinit var onItemViewClickedListener: OnItemViewClickedListener

    private lateinit var onItemViewLongPressedListener: OnItemViewLongPressedListener

    private lateinit var onItemViewKeyPressedListener: OnItemViewKeyPressedListener

    // Remembers the popped back stack entry until the back stack has changed.
    private val onPopBackStackListener = object : FragmentManager.OnBackStackChangedListener {
        lateinit var entry: FragmentManager.BackStackEntry

        override fun onBackStackChanged() {
            supportFragmentManager.removeOnBackStackChangedListener(this)
        }
    }

    /**
     * Until authentication is true, an empty placeholder fragment is committed and used as the
     * owner of the observer. Once that fragment's lifecycle is destroyed (for example by a later
     * back stack pop), the observer goes away and will not call showEpgGrid again.
     */
    private fun showEpgGrid(intent: Intent? = null) {
        if (viewModel.isAuthenticated().value != true) {
            val fragment = Fragment()
            viewModel.isAuthenticated().observe(fragment) { isAuthenticated ->
                if (isAuthenticated == true) {
                    // Called without the intent, so a channel or time range passed with the first
                    // call is not used on this retry.
                    this.showEpgGrid()
                }
            }

            this.commitFragment("TAG_DUMMY", fragment, false)
            return
        }

        val epgGridFragment = EpgGridFragment().apply {
            showDetailsEnabled = false

            // A missing "selected_channel" extra falls back to the first visible channel. With no
            // visible channels the id stays null.
            currentChannelId = intent?.getStringExtra("selected_channel")
                ?: ChannelController.getAllVisibleChannels().firstOrNull()?.id

            // -1 marks a missing extra and becomes null. An actual start or end time of -1 cannot
            // be passed through.
            currentEpgStartTime = intent?.getLongExtra("current_epg_start", -1)?.takeIf { it != -1L }

            currentEpgEndTime = intent?.getLongExtra("current_epg_end", -1)?.takeIf { it != -1L }

            setOnItemViewClickedListener(onItemViewClickedListener)
            setOnItemViewLongPressedListener(onItemViewLongPressedListener)
            setOnItemViewKeyPressedListener(onItemViewKeyPressedListener)

            lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        // Registration follows the grid's onStart and onStop, so the activity gets
                        // bus events only while the grid is started. Each register is paired with
                        // the unregister in onStop.
                        EventBus.getDefault().register(this@LauncherActivity)

                        // Auto scroll stops and the main container is hidden while the grid covers
                        // the screen. onStop undoes both steps.
                        autoScroller.setAutoScroll(false)

                        this@LauncherActivity
                            .findViewById<ConstraintLayout>(R.id.main_container).visibility = View.INVISIBLE

                        // Set marginTop to rows layout in order to align it to the rows fragment.
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).let {
                            it.topMargin =
                                this@LauncherActivity.resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset)

                            // Set on every start, since the view is created again after a back
                            // stack pop and return. When there is no view yet, nothing happens.
                            view?.layoutParams = it
                        }
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        EventBus.getDefault().unregister(this@LauncherActivity)

                        autoScroller.setAutoScroll(true)

                        this@LauncherActivity
                            .findViewById<ConstraintLayout>(R.id.main_container).visibility = View.VISIBLE
                    }
                }
            )
        }

        // Both null (state not known yet) and true are handled as still updating. The grid goes
        // straight in only when the value is exactly false.
        if (viewModel.isUpdatingLocalEpgData().value != false) {
            val title = this.getString(R.string.bbox_dialog_loading_epg_data_title)
            val message = this.getString(R.string.bbox_dialog_loading_epg_data_message)

            val dialog = InformationDialogFragment.newInstance(title, message, cancelable = false)

            dialog.lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        autoScroller.setAutoScroll(false)
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        autoScroller.setAutoScroll(true)
                    }
                }
            )

            // Tied to the dialog's lifecycle, so the grid is committed once the update finishes,
            // as long as the dialog has not been destroyed.
            viewModel.isUpdatingLocalEpgData().observe(dialog) { isUpdating ->
                if (isUpdating == false) {
                    commitFragment("TAG_EPG_GRID", epgGridFragment, false)
                }
            }

            commitFragment("TAG_DIALOG_LOADING_EPG_DATA", dialog, false)
        } else {
            commitFragment("TAG_EPG_GRID", epgGridFragment, false)
        }
    }

    /**
     * Opens the TV settings network screen only if that activity resolves on this device.
     * Otherwise it does nothing.
     */
    private fun tryOpenNetworkSettings(){
        with(Intent(Intent.ACTION_MAIN)) {
            setClassName("com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity")

            if (packageManager.resolveActivity(this, 0) != null) {
                startActivity(this)
            }
        }
    }

    /**
     * When there is no connection, the action is dropped rather than queued. The tag check keeps
     * the no connection dialog from being shown twice.
     */
    private fun tryNetworkDependantAction(action: () -> Unit) {
        if (!NetworkConnectionUtil.hasNetworkConnection(this)) {
            if (supportFragmentManager.findFragmentByTag("no_internet_connection_dialog_tag") == null) {
                with(
                    InformationDialogFragment.newInstance(
                        getString(R.string.dialog_no_network_connection_info_title),
                        getString(R.string.dialog_no_network_connection_info_message)
                    )
                ) {
                    show(supportFragmentManager, "no_internet_connection_dialog_tag")
                }
            }
        } else {
            action()
        }
    }

    private fun handleDefaultLauncher() {
        findViewById<AppCompatTextView>(R.id.tv_apps).visibility =
            if (viewModel.isDefaultLauncher()) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results, and results that come back without data, are ignored for every
        // request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // 10000 matches the pending result that playEpg creates, so the channels screen
                // reports back through here.
                10000 -> {
                    data.getStringExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_ACTION")?.let { action ->
                        when (action) {
                            "open_epg_grid" -> {
                                // The header's child index is compared with pagePosition to find
                                // out whether the program page is the page shown now. When it is
                                // not, the intent is kept in onPageSelectedIntent for later.
                                if (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(
                                        findViewById<AppCompatTextView>(R.id.tv_program)
                                    ) != pagePosition) {
                                    onPageSelectedIntent = data
                                } else {
                                    // Pops the whole back stack before adding the grid, so stale
                                    // fragments are not left under it.
                                    supportFragmentManager.popBackStack(
                                        null,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                                    )
                                    showEpgGrid(data)
                                }

                                // Focusing the header moves selection to the program page, whether
                                // or not the grid was shown right away.
                                findViewById<AppCompatTextView>(R.id.tv_program).apply {
                                    isFocusable = true
                                    requestFocus()
                                }
                            }
                            "open_categories" -> {
                                if (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(
                                        findViewById<AppCompatTextView>(R.id.tv_archive)
                                    ) == pagePosition) {
                                    getContentFragment().let { contentFragment ->
                                        val rows = if (contentFragment is RowsSupportFragment && contentFragment.tag == "TAG_ARCHIVE_HOME")
                                            contentFragment
                                        else
                                            null

                                        if (rows == null) {
                                            supportFragmentManager.popBackStack(
                                                null,
                                                FragmentManager.POP_BACK_STACK_INCLUSIVE
                                            )
                                            showArchiveHome()
                                        } else {
                                            with(rows.adapter) {
                                                // Rebinds every row in place and moves the selection
                                                // back to the first row, instead of making the
                                                // fragment again.
                                                notifyItemRangeChanged(0, size())
                                            }
                                            rows.selectedPosition = 0
                                        }
                                    }
                                }

                                findViewById<AppCompatTextView>(R.id.tv_archive).apply {
                                    isFocusable = true
                                    requestFocus()
                                }
                            }
                        }
                    }
                }
                458 -> {
                    handleResultFromSearchEvent(data)
                }
                456 -> {
                    extractEventInfoAndPlayEpg(data)
                }
                459 -> {
                    handleContextMenuAction(data)
                }
            }
        }
    }

    private fun handleResultFromSearchEvent(data: Intent) {
        (data.getStringExtra("action")).let {
            // A null or empty action counts as "play".
            if(it.isNullOrEmpty() || it == "play") {
                extractEventInfoAndPlayEpg(data)
            }
        }
    }

    private fun handleContextMenuAction(data: Intent) {
        // A context menu result with no action is ignored. Actions other than "play" and "search"
        // do nothing.
        val action = data.getStringExtra("action") ?: return

        if (action == "play")
            extractEventInfoAndPlayEpg(data)
        else if (action == "search")
            startSearchActivity(true, data.getStringExtra("epgTitle"))
    }

    private fun extractEventInfoAndPlayEpg(data: Intent) {
        val extras = data.extras
        // Returns without doing anything when the EPG extra is missing or is not an EPG.
        val epg = extras?.get("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG") as? EPG ?: return

        this.onEpgClicked(
            epg,
            data.getBooleanExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_FAVORITE_CHANNEL", false)
        )
    }

    private fun playEpg(chanId: String, epgStart: Long, isFromFavoriteChannel: Boolean = false) {
        val intent = Intent(this, ChannelsActivity::class.java)
            .putExtra("CHANNEL_ID_KEY", chanId)
            .putExtra("CHANNEL_POSITION_KEY", -1L)
            .putExtra("CHANNEL_EPG_START_KEY", epgStart)
            .putExtra("FAVORITE_CHANNEL_ID_KEY", isFromFavoriteChannel)
            .putExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_RESULT_REQUESTED", true)
            .putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT", createPendingResult(10000, Intent(), PendingIntent.FLAG_ONE_SHOT))

        return startActivity(
            if (viewModel.isUpdatingLocalEpgData().value == true) {
                Intent(this, LoadingActivity::class.java)
                    .putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT", intent)
            } else {
                intent
            }
        )
    }

    private fun popBackStack() {
        // With an empty back stack there is nothing to pop, and the listener is not added.
        if (supportFragmentManager.backStackEntryCount <= 0) return

        supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).also {
            // The entry is saved before the asynchronous pop. The listener removes itself on the
            // next back stack change.
            onPopBackStackListener.entry = it

            supportFragmentManager.addOnBackStackChangedListener(onPopBackStackListener)

            supportFragmentManager.popBackStack()

            // Clears the details view so it does not keep showing the EPG of the fragment that was
            // popped.
            findViewById<EpgDetailsView>(R.id.epg_details_view).setEpg(null, this)

            // The popped entry's name decides which carousel is requested again.
            when(it.name) {
                "LauncherFragmentTag" -> viewModel.requestCarouselItems("launcher")
                "VideoLibraryTag" -> viewModel.requestCarouselItems("svod")
            }
        }
    }
}
