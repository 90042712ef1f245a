package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewSelectedListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.InformationDialogFragment
import com.brivofen.android.ottplayer.dialog.StyledInformationDialogFragment
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.leanback.launcher.grid.ChannelRestriction
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.views.EpgDetailsView
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LauncherActivity : FragmentActivity() {
    private var pagePosition = 0

    companion object {
        lateinit var PRICE_INDEXATION_NOTICE_DATE_THRESHOLD: Calendar
            private set
    }

    private lateinit var onItemViewSelectedListener: OnItemViewSelectedListener
    private var onPageSelectedIntent: Intent? = null

    override fun onBackPressed() {
        val isBackStackEmpty = supportFragmentManager.backStackEntryCount == 0
        val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
        val mainContainer = findViewById<ConstraintLayout>(R.id.main_container)
        val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container)
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)

        // In the header, back first moves focus to the logo; only a press while the logo already
        // has focus reaches the default handling. When this app is the default launcher, back in
        // the header does nothing.
        if (headerContainer.hasFocus()) {
            if (!viewModel.isDefaultLauncher) {
                if (!findViewById<ImageView>(R.id.tv_logo).hasFocus()) {
                    findViewById<ImageView>(R.id.tv_logo).requestFocus()
                } else {
                    super.onBackPressed()
                }
            }
        } else if (mainContainer.hasFocus()) {
            if (isBackStackEmpty) {
                headerContainer.requestFocus()
            } else {
                viewPager.clearFocus()
                // The pager loses focus before the pop so it does not keep focus over the screen
                // that is shown again.
                popBackStack()
            }
        } else {
            val contentFragment = getContentFragment() ?: return
            if (fragmentContainer.hasFocus() && contentFragment is RowsSupportFragment) {
                val rowPosition = contentFragment.selectedPosition
                var row: ListRowPresenter.ViewHolder? = null
                if (rowPosition > -1) {
                    contentFragment.getRowViewHolder(rowPosition)?.let {
                        if (it is ListRowPresenter.ViewHolder) {
                            row = it
                        }
                    }
                }

                val selectedPosition = row?.selectedPosition ?: -1

                // A row index of -1 means nothing is selected; -1 for the item means the row
                // holder was not a ListRowPresenter.ViewHolder. Either case, or the very first
                // item of the first row, counts as "already at the start", so back leaves the
                // content instead of moving the selection.
                if (rowPosition < 0 || (rowPosition == 0 && selectedPosition == 0)) {
                    if (isBackStackEmpty) {
                        headerContainer.requestFocus()
                    } else {
                        popBackStack()
                    }
                } else {
                    // Back first moves to the start: from a later item in a row it returns to item
                    // 0 of that same row, and from item 0 of a lower row it jumps to the first
                    // row. A second back press then reaches the branch above.
                    contentFragment.setSelectedPosition(
                        if (selectedPosition <= 0) 0 else rowPosition,
                        true,
                        ListRowPresenter.SelectItemViewHolderTask(0)
                    )
                }

            } else if (fragmentContainer.hasFocus()) {
                if (isBackStackEmpty) {
                    headerContainer.requestFocus()
                } else {
                    popBackStack()
                }
            }
        }
    }

    /**
     * Called when the user selects a side menu item.
     * Clears the back stack, shows the screen that belongs to the selected item
     * and empties the carousel view pager.
     */
    private fun onPageSelected(position: Int) {
        // The pending intent is used for this one selection only; clearing it first stops a later
        // selection from reusing it.
        val intent = onPageSelectedIntent
        onPageSelectedIntent = null

        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        this.pagePosition = position
        var hideBackground = true
        val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
        when (position) {
            // Positions are matched against child indexes in the header, so reordering the
            // header's children changes which screen each position opens.
            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_program)) -> {
                showEpgGrid(intent)
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_archive)) -> {
                showArchiveHome()
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_video_library)) -> {
                showVodHome()
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_apps)) -> {
                showAppsScreen()
            }

            else -> {
                // The grid screen is already showing, so it and its carousel are kept as they are;
                // any other screen is replaced by the grid and the carousel items are requested
                // again.
                if (getContentFragment() != getGridFragment()) {
                    viewModel.requestCarouselItems("launcher")
                    showScreen0()
                } else {
                    hideBackground = false
                }
            }
        }

        // Every screen except the grid gets an empty carousel and indicator.
        if (hideBackground) {
            val empty = listOf<CarouselItem>()
            updateViewPagerAdapter(empty)
            updatePagerIndicator(empty)
        }
    }

    internal fun showDetails(epg: EPG?) {
        val channel = if (epg != null) ChannelController.getChannelItemByID(epg.chan_id) else null
        // An adult channel's show gets no details and no preview; a channel that cannot be found
        // counts as not adult.
        val isAdult = channel?.isAdult ?: false
        findViewById<EpgDetailsView>(R.id.epg_details_view).setEpg(if (isAdult) null else epg, this)


        var source: MediaSource? = null
        if (epg != null && !isAdult && viewModel.checkChannelForRestrictions(epg) == ChannelRestriction.NoRestriction) {
            // A show that has not ended yet is played live from its start time; a show that has
            // ended is played from the archive for its start-to-stop range.
            if (epg.stop > ServerTimeHelper.getCurrentTimeInSecconds()) {
                ChannelController.liveChannelForID(epg.chan_id, epg.start)
            } else {
                ChannelController.getVODForID(
                    epg.chan_id,
                    epg.start,
                    epg.stop
                )
            }.let { uri ->
                source = createMediaSource(Uri.parse(uri))
            }
        }

        // A null source is also passed on, so a restricted, adult or missing show clears any
        // earlier preview.
        detailsVideoRunnable.setSource(source)
    }
    private fun createMediaSource(
        videoUri: Uri
    ): MediaSource {
        return HlsMediaSource.Factory(
            DefaultDataSourceFactory(
                this,
                null,
                DefaultHttpDataSourceFactory(Util.getUserAgent(this, "OttPlayer")).apply {
                    // The token is read when the media source is built, so a source made before a
                    // token refresh keeps sending the old one.
                    val accessToken = AuthenticationManager.getInstance().loginData.accessToken
                    defaultRequestProperties.set("Authorization", "Bearer $accessToken")
                }
            )
        ).createMediaSource(videoUri)
    }

    /**
     * Tries to play the given show/movie and shows a dialog if its channel is restricted.
     */
    private fun onEpgClicked(epg: EPG?, isFromFavoriteChannel: Boolean = false) {
        if (epg == null) return

        // When there is no restriction the view model has already started playback, so nothing
        // more is needed here.
        when (val restricted = viewModel.tryToPlayEpg(epg, isFromFavoriteChannel)) {
            ChannelRestriction.NoRestriction -> {
            }

            ChannelRestriction.PaidChannel -> {
                showPaidDialogInformationDialog()
            }

            is ChannelRestriction.LockedChannel -> {
                showPinDialog(epg, restricted.channelItem, isFromFavoriteChannel)
            }
        }
    }

    /**
     * Shows a dialog for a paid channel
     */
    private fun showPaidDialogInformationDialog() {
        val title = getString(R.string.access_locked_paid_channel_message)
        val url = getString(R.string.access_locked_paid_channel_more_info)
        InformationDialogFragment.newInstance(title, url, false).show(
            supportFragmentManager,
            "TAG_PAID_CHANNEL_DIALOG"
        )
    }

    /**
     * Shows a dialog for a pin restricted channel
     */
    private fun showPinDialog(epg: EPG, channelItem: ChannelItem, isFromFavoriteChannel: Boolean = false) {
        val dialogFragment = ChannelPasswordDialogFragment.newInstance(channelItem)

        // The dialog cannot be dismissed by back or by tapping outside; it closes only after a
        // correct PIN.
        dialogFragment.isCancelable = false
        dialogFragment.setOnPasswordCheckListener { success ->
            if (success) {
                // Other channels sharing this PIN are unlocked too, and every item in the content
                // adapter is redrawn so their lock state updates before playback is tried again.
                ChannelController.temporaryUnlockChannelsWithSamePin(channelItem.id)
                (getContentFragment() as? RowsSupportFragment)?.adapter?.let { adapter ->
                    adapter.notifyItemRangeChanged(0, adapter.size())
                }
                viewModel.tryToPlayEpg(epg, isFromFavoriteChannel)
                dialogFragment.dismiss()
            }
        }
        dialogFragment.show(supportFragmentManager, "TAG_LOCKED_CHANNEL_DIALOG")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgGridItemSelected(event: EpgSelectedEvent) {
        // The event is ignored unless the grid item has focus or the EPG grid screen is open.
        if (event.hasFocus || getEpgGridFragment() != null) {
            onItemViewSelectedListener.onItemSelected(null, event.epg, null, null)
        }
    }

    private fun onReminderChanged(viewHolder: AbstractCardViewHolder, epg: EPG, hasReminder: Boolean) {
        epg.hasReminder = hasReminder
        viewHolder.setItemProperties(epg, false)
    }

    private fun toggleReminder(vh: AbstractCardViewHolder, epg: EPG, now: Long) {
        // A reminder can only be set or removed for a show that has not started; a show starting
        // exactly at now is ignored as well.
        if (epg.start <= now) return

        ReminderHelper.handleReminderClick(epg, this,
            enableReminder = {
                onReminderChanged(vh, epg, true)
            },
            disableReminder = {
                onReminderChanged(vh, epg, false)
            }
        )
    }

    private fun toggleReminderWithEventBus(epg: EPG, now: Long) {
        if (epg.start <= now) return

        // The updated show is posted on the EventBus so every view that shows it can refresh its
        // reminder state.
        ReminderHelper.handleReminderClick(epg, this,
            {
                epg.hasReminder = true
                EventBus.getDefault().post(epg)
            },
            {
                epg.hasReminder = false
                EventBus.getDefault().post(epg)
            }
        )
    }

    private fun showNewTaxesDialog() {
        val sharedPrefs = SharedPreferencesHelper.getAppPrefs()
        // The key includes the stored login username, so each account sees the notice once on this
        // device.
        val newTaxesShownKey =
            "${SecuredSharedPrefsHelper.getSecureString("loginUsername", null, application, sharedPrefs)}_new_taxes_shown"
        val isNoticeShown = sharedPrefs.getBoolean(
            newTaxesShownKey,
            false
        )
        val localTime = Calendar.getInstance(TimeZone.getTimeZone(TimeUtil.currentTimeZone))
        // The notice appears only before the threshold date, checked in the app's current time
        // zone, and only once per key.
        if (!isNoticeShown && localTime.before(PRICE_INDEXATION_NOTICE_DATE_THRESHOLD)) {
            val title = getString(R.string.price_indexation_notice_title)
            val text =
                getString(R.string.price_indexation_notice_text)
            val greeting =
                getString(R.string.price_indexation_notice_greetings)

            val spannable = SpannableString(text)

            val newsUrl = getString(R.string.price_indexation_notice_news_url)
            changeTextColor(spannable, applicationContext, newsUrl, R.color.white)

            val contactNumber =
                getString(R.string.price_indexation_notice_contact_number)
            changeTextColor(spannable, applicationContext, contactNumber, R.color.white)

            val newsButton =
                getString(R.string.price_indexation_notice_news)
            changeTextColor(spannable, applicationContext, newsButton, R.color.white)

            val bboxAppButton =
                getString(R.string.price_indexation_notice_bbox_app)
            changeTextColor(spannable, applicationContext, bboxAppButton, R.color.white)

            StyledInformationDialogFragment.newInstance(title, spannable, greeting)
                .show(supportFragmentManager, null)
            // The notice is marked as shown straight after show() is called, so it is not shown
            // again even if the user never reads it.
            sharedPrefs.edit().putBoolean(
                newTaxesShownKey,
                true
            ).apply()
        }
    }

    private fun changeTextColor(spannable: Spannable, context: Context, wordToChange: String, colorResourceId: Int): Spannable {
        // Only the first occurrence is coloured. When the word is not found the index is -1,
        // setSpan throws and the text is left as it is.
        val newsUrlStart = spannable.indexOf(wordToChange)
        val newsUrlEnd = newsUrlStart + wordToChange.length
        try {
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorResourceId)), newsUrlStart, newsUrlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            // The word may be missing from the text; leave it uncolored
        }
        return spannable
    }
}
