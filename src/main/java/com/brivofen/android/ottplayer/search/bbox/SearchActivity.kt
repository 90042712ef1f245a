/*
 * Hosts a search fragment whose result rows show cards, and acts on EPG items picked in those
 * rows. onCreate builds the view model, gives the fragment one row presenter carrying the key and
 * long-press listeners, and places the fragment in the layout container. The red key on an EPG
 * item that has already started hands it back through a PendingIntent from the launching intent,
 * then finishes. The yellow key toggles the item's favourite state through the view model. A long
 * press opens ContextMenuActivity, whose result either plays the item through the same
 * PendingIntent path or searches for its quoted title.
 */
package com.brivofen.android.ottplayer.search.bbox

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.menu.ContextMenuActivity
import com.brivofen.android.ottplayer.search.SearchFragment

/**
 * Intent extra key; onCreate reads it as a boolean, false when absent, into
 * fragment.resultRequested.
 */
internal const val RESULT_REQUESTED_SEARCH = "result_search"
const val REQUEST_CODE_SEARCH = 458
open class SearchActivity : FragmentActivity() {

    // Force xhdpi density on 1080p displays that report a different one
    init {
        val appContext = BaseApplication.getAppContext()
        val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // getRealMetrics reports the full physical display, so the 1920x1080 test matches the
        // panel and not the smaller area left by system bars.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        if (displayMetrics.widthPixels == 1920 && displayMetrics.heightPixels == 1080 && displayMetrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
            val configuration = Configuration()
            configuration.setToDefaults()
            // The delta sets only densityDpi, so updateFrom changes just the density and keeps the
            // other default values.
            val configurationTemp: Configuration = Configuration()
            configurationTemp.densityDpi = DisplayMetrics.DENSITY_XHIGH
            configuration.updateFrom(configurationTemp)
            // Running this from the constructor applies the override before the base context is
            // attached and before resources are first read.
            applyOverrideConfiguration(configuration)
        }
    }

    /**
     * Assigned in onCreate; the yellow-key handler reads it, and that listener is attached to the
     * presenter only in onCreate.
     */
    private lateinit var viewModel: SearchViewModel

    /**
     * Created with the activity and shared by onCreate, onKeyDown and the context-menu result
     * handling.
     */
    val fragment = SearchFragment()
    private val onItemViewKeyPressedListener = object : OnItemViewKeyPressedListener {
        override fun onItemKeyPressed(
            keyCode: Int,
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ): Boolean {
            // Returning false for anything else lets the key fall through to default handling.
            if (item !is EPG || itemViewHolder !is AbstractCardViewHolder) {
                return false
            }

            return handleEpgKeyPressed(keyCode, item)
        }

        // Returns true when the key is consumed. Red is consumed even when nothing happens: with
        // start 1000 and server time 900, no result is sent, yet true is returned.
        private fun handleEpgKeyPressed(keyCode: Int, epg: EPG) : Boolean {
            var result = true

            when (keyCode) {
                KeyEvent.KEYCODE_PROG_RED -> {
                    val currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds()
                    // Only programmes whose start is at or before the current server time are
                    // returned for playback.
                    if (epg.start <= currentTimeInSecconds) {
                        setPlayResultAndFinish(epg)
                    }
                }
                KeyEvent.KEYCODE_PROG_YELLOW -> {
                    viewModel.updateEpgFavoriteState(epg)
                }
                else -> {
                    result = false
                }
            }
            return result
        }
    }

    /**
     * If the launching intent carries a PendingIntent under this extra, it is sent with RESULT_OK
     * and the EPG attached. The activity finishes whether or not one was found.
     */
    private fun setPlayResultAndFinish(epg: EPG) {

        val pendingIntent = intent.extras?.get("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT")

        if (pendingIntent is PendingIntent) {
            pendingIntent.send(this, Activity.RESULT_OK, Intent().putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launcherViewModelFactory = LauncherViewModelFactory(application)

        // ViewModelProvider returns the same SearchViewModel across configuration changes; the
        // factory must be able to build this class.
        viewModel = ViewModelProvider(this, launcherViewModelFactory).get(SearchViewModel::class.java)

        fragment.itemPresenter = HomeCardPresenter()
        // Every row gets the one LauncherListRowPresenter, so both listeners apply to all result
        // rows.
        fragment.rowPresenterSelector = (object : PresenterSelector() {
            private val presenters = arrayOf<Presenter>(LauncherListRowPresenter().apply {
                onItemViewLongPressedListener = OnItemViewLongPressedListener()
                onItemViewKeyPressedListener = this@SearchActivity.onItemViewKeyPressedListener
            })

            override fun getPresenter(item: Any?): Presenter {
                return presenters[0]
            }

            override fun getPresenters(): Array<Presenter> {
                return presenters
            }
        })

        setContentView(R.layout.activity_search)
        fragment.resultRequested = intent.getBooleanExtra(RESULT_REQUESTED_SEARCH,false)
        replaceFragment(fragment)
    }


    /**
     * Opens the context menu for EPG items only, under request code 459, which onActivityResult
     * matches.
     */
    private inner class OnItemViewLongPressedListener : com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener {
        override fun onItemLongPressed(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ): Boolean {
            if (item is EPG) {
                val intent = Intent(this@SearchActivity, ContextMenuActivity::class.java)
                    .putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", item)
                startActivityForResult(intent, 459)
                return true
            }
            return false
        }

    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.search_activity_container, fragment)
        transaction.commit()
    }

    /**
     * Focus is moved to the search field, but the key is still passed to super. Left moves focus
     * only while there are no results; up moves it only while there are results.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when {
            DPadKeyHelper.isLeftNavigationEvent(keyCode) && !fragment.hasResults() -> {
                fragment.focusOnSearch()
            }
            DPadKeyHelper.isUpNavigationEvent(keyCode) && fragment.hasResults() -> //move the focus to the search toolbar on 'UP' pressed from results
                fragment.focusOnSearch()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Work continues only when the result is RESULT_OK, the request code is 459, and data is
     * non-null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            459 -> {
                if(data!=null) {
                    handleContextMenuAction(data)
                }
            }
        }
    }

    private fun handleContextMenuAction(data: Intent) {
        // A missing action, or an action other than play or search, is ignored.
        val action = data.getStringExtra("action") ?: return
        when(action) {
            "play" -> {
                // The context menu's own result intent is forwarded unchanged, so the receiver
                // gets whatever extras the menu put in it.
                intent.extras?.get("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT")?.let {
                    if (it is PendingIntent) {
                        it.send(this, Activity.RESULT_OK, data)
                    }
                }
                finish()
            }
            "search" -> {
                val epgTitle = data.getStringExtra("epgTitle")
                if (epgTitle != null) {
                    // The title is wrapped in double quotes, for example News becomes "News".
                    fragment.updateSearchQuery("\"$epgTitle\"")
                }
            }
        }
    }
}
