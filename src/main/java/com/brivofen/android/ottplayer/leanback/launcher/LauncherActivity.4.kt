package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Intent
import android.database.Cursor
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.valnomex.loopingviewpager.scroller.ScrollerCycle
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.dialog.InformationDialogFragment
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodActivity
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryPosterPresenter
import com.brivofen.android.ottplayer.menu.ContextMenuActivity
import com.brivofen.android.ottplayer.utils.network.NetworkConnectionUtil
import com.rd.PageIndicatorView
import java.util.LinkedHashMap

class LauncherActivity : FragmentActivity() {

    private val scrollerCycle = object : ScrollerCycle {
        override fun onChangeAutoScroll(start: Boolean) {
            if (start) {
                autoScroller.start()
            } else {
                autoScroller.stop()
            }
        }
    }
    lateinit var autoScroller: AutoScroller
    private var carouselAdapter: AutoScrollCarouselAdapter? = null
    private lateinit var autoScrollPageSelection: ViewPager.SimpleOnPageChangeListener
    lateinit var viewModel: com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModel

    fun updateCursor(cursor: Cursor?) {
        // A null cursor, or one with no rows, counts as zero unread.
        val count = if (cursor?.moveToFirst() == true) {
            cursor.getInt(cursor.getColumnIndex("count"))
        } else {
            0
        }
        findViewById<AppCompatTextView>(R.id.notification_count).text = count.toString()
        viewModel.updateUnreadNotificationsCount(count)
        // The indicator is hidden only at exactly zero; the text above is still set to "0".
        findViewById<ConstraintLayout>(R.id.notifications_indicator).visibility =
            if (count == 0) View.GONE else View.VISIBLE
    }

    private fun openNotifications() {
        // Everything is marked read before the system panel opens, whether or not an activity
        // handles the action.
        viewModel.markAllNotificationAsRead()
        val intent = Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL")
        startActivity(intent)
    }

    private fun commitFragment(tag: String, fragment: Fragment, addToBackStack: Boolean = false) {
        if (addToBackStack) {
            // Only back-stack commits are skipped when the tag is already present; plain replaces
            // always run, even with the same tag.
            val existingFragment = supportFragmentManager.findFragmentByTag(tag)
            if (existingFragment != null) {
                // Goal achieved. This fragment is already in the stack
                return
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(com.bulsat.android.bbox.R.id.fragment_container, fragment, tag)
        if (addToBackStack) {
            // The back-stack entry is named after the fragment being replaced, so it must be read
            // before contentFragment is reassigned below.
            transaction.addToBackStack(contentFragment?.tag)
        }
        transaction.commit()
        // contentFragment tracks the latest committed fragment; animateSliderScale and the
        // zoom-out listener read it.
        contentFragment = fragment
    }


    private fun initCarouselSlider() {
        // The carousel advances every 10000 ms and the scroller is bound to this activity's
        // lifecycle.
        autoScroller = AutoScroller(findViewById<LoopingViewPager>(R.id.carousel_view_pager), lifecycle, 10000)
        autoScroller.setScrollerCycle(scrollerCycle)

        autoScrollPageSelection = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A page change while the pager holds focus stops auto-scroll, so a focused user
                // is not moved on by the timer.
                if (findViewById<LoopingViewPager>(R.id.carousel_view_pager).hasFocus()) {
                    scrollerCycle.onChangeAutoScroll(false)
                }
                updateCarouselItemPosition(position)
                carouselAdapter?.notifyItemsForSelectionChange(
                    position,
                    findViewById<LoopingViewPager>(R.id.carousel_view_pager).hasFocus()
                )

            }
        }
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).addOnPageChangeListener(autoScrollPageSelection)
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).setOnFocusChangeListener { view, hasFocus ->
            val color = if (hasFocus) {
                R.color.selected_item
            } else {
                R.color.launcher_carousel_selectedColor
            }
            findViewById<PageIndicatorView>(R.id.carousel_item_indicator).setSelectedColor(
                ContextCompat.getColor(view.context, color)
            )
            // Auto-scroll runs only while the carousel is unfocused, the reverse of the focus
            // state.
            scrollerCycle.onChangeAutoScroll(!hasFocus)
            carouselAdapter?.notifyItemsForSelectionChange(
                findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem,
                hasFocus
            )
            animateSliderScale(hasFocus)
        }
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).setOnClickListener {
            val carouselItem =
                carouselAdapter?.getItemDataForPosition(findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem)
            if (carouselItem != null) {
                onBannerItemSelected(carouselItem)
            }
        }
    }

    private fun animateSliderScale(hasFocus: Boolean) {
        val currentWidth = findViewById<ConstraintLayout>(R.id.main_container).width
        // Focused width is 10% wider than main_container, e.g. 1000 px becomes 1100 px; unfocused
        // returns to the container width.
        val newWidth = if (hasFocus) {
            (1.1f * currentWidth).toInt()
        } else {
            currentWidth
        }
        val currentHeight = findViewById<LoopingViewPager>(R.id.carousel_view_pager).height
        // Height shrinks by the rows grid window alignment offset, or by 0 when the content is not
        // a RowsSupportFragment or has no grid.
        val sixScreenOffsetPx =
            (contentFragment as? RowsSupportFragment)?.verticalGridView?.windowAlignmentOffset ?: 0
        val newHeightPx = currentHeight - sixScreenOffsetPx
        val stratResId: Int
        val endResId: Int
        // Start and end margins swap by direction, so zoom-in animates from the normal margin to
        // the zoomed one and zoom-out back.
        if (hasFocus) {
            stratResId = R.dimen.item_carousel_launcher_video_details_margin_start
            endResId =
                R.dimen.item_carousel_launcher_video_details_margin_start_zoomed
        } else {
            stratResId =
                R.dimen.item_carousel_launcher_video_details_margin_start_zoomed
            endResId = R.dimen.item_carousel_launcher_video_details_margin_start
        }
        val animationWidthHeight = ResizeAnimation(
            findViewById<LoopingViewPager>(R.id.carousel_view_pager), newWidth,
            findViewById<LoopingViewPager>(R.id.carousel_view_pager).width,
            contentFragment, newHeightPx,
            resources.getDimensionPixelSize(stratResId),
            resources.getDimensionPixelSize(endResId),
            carouselAdapter,
            findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem
        )
        animationWidthHeight.duration = 200
        // The zoom-out listener is attached only when focus has moved into the fragment container,
        // not for other focus losses.
        if (!hasFocus && findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
            animationWidthHeight.setAnimationListener(
                CarouselZoomOutAnimationListener(contentFragment)
            )
        }
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).startAnimation(animationWidthHeight)
    }

    internal fun showPaidContentDialog() {
        val message = getString(R.string.access_locked_paid_epg_message)
        val extraMessage = getString(R.string.access_locked_paid_epg_more_info)
        InformationDialogFragment.newInstance(message, extraMessage, false)
            .show(supportFragmentManager, "EpgPaidContentTag")
    }

    private fun initObservers() {
        viewModel.networkAvailabilityData.observe(this, Observer {
            val iconResId = NetworkConnectionUtil.getNetworkStateIcon(this, it)
            findViewById<ImageView>(R.id.iv_network).setImageResource(iconResId)
            // auth on service when network is changed to available
            if (it.isConnected && viewModel.isAuthenticated().value == false) {
                viewModel.authenticate()
            }
        })

        viewModel.carouselItems.observe(this, Observer {
            updateViewPagerAdapter(it)
            updatePagerIndicator(it)
        })

        viewModel.playChannelData.observe(this, Observer { pair ->
            val epg = pair.first
            val isFromFavoriteChannel = pair.second
            // Only the channel id is checked here; start is force-unwrapped, so a null start
            // throws.
            if (epg?.chan_id != null) {
                // The current player is stopped before the new epg starts.
                player.stop(true)
                playEpg(epg.chan_id!!, epg.start!!, isFromFavoriteChannel)
            }
        })

        viewModel.canGetEpgChanges.observe(this, Observer { canGetEpgChanges ->
            if (canGetEpgChanges) {
                viewModel.getEpgChanges()
            }
        })

        viewModel.vodSubcategoriesMany.observe(this, Observer { categoryEpgsVodPair ->
            val category = categoryEpgsVodPair.first
            val epgsVod = categoryEpgsVodPair.second
            val categoryViewAllObjectDrawable = getDrawable(R.drawable.bbox_vod_poster_view_all)

            val categoryObjectMap = LinkedHashMap<String, ArrayObjectAdapter>()
            val currDateTime = ServerTimeHelper.getCurrentTimeInSecconds()
            category.subcategories.forEach { subcategory ->
                epgsVod?.epgsVod?.let {
                    it[subcategory.id.toString()]
                        ?.filter { epgVod -> epgVod?.epgs?.firstOrNull { epg -> epg != null && epg.valid >= currDateTime } != null }
                        ?.ifEmpty { return@forEach }
                }?.let { filteredEpgsVods ->
                    val videoAdapter = ArrayObjectAdapter(VideoLibraryPosterPresenter())
                    // Real items are set before the "view all" pairs are inserted, so index 0 and
                    // the appended end refer to the filtered list.
                    videoAdapter.setItems(filteredEpgsVods, null)
                    // Filtered lists are never empty here, so 1..7 covers the smallest case. For
                    // example, 5 items stay at 5, 12 become 13 with one leading "view all", and 25
                    // become 27 with one at each end.
                    when (filteredEpgsVods.size) {
                        in 1..7 -> {
                            // up to 7 items -> add nothing
                        }
                        in 8..20 -> {
                            // 8 to 20 items -> one "view all" item at the start
                            videoAdapter.add(
                                0, Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                        }
                        else -> {
                            // more items -> "view all" items at the start and at the end
                            videoAdapter.add(
                                0, Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                            videoAdapter.add(
                                Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                        }
                    }
                    // Rows are keyed by minorCategory in a LinkedHashMap, so rows keep subcategory
                    // order; a later subcategory with the same minorCategory replaces the earlier
                    // row in place.
                    categoryObjectMap[subcategory.minorCategory] = videoAdapter
                }
            }
            videoLibraryCategoriesFragment?.setupAdapter(categoryObjectMap, true)
        })

        viewModel.hasUnreadNotifications.observe(this, Observer { isUnread ->
            val icon = if (isUnread) {
                R.drawable.ic_notifications_unread
            } else {
                R.drawable.ic_notifications_read
            }
            findViewById<ImageView>(R.id.notification_background_icon)
                .setImageDrawable(ContextCompat.getDrawable(this, icon))
        })

        // VOD -- open the vod player for the item
        viewModel.playVodItemData.observe(this, Observer {
            it?.let {
                val intent = Intent(this, VodActivity::class.java)
                    .putExtra("key-content-epg", it)
                startActivity(intent)
            }
        })
    }

    // EPG
    private fun openContextEpgScreen(epg: EPG, fromFavoritesChannel: Boolean): Intent {
        val intent = Intent(this, ContextMenuActivity::class.java).apply {
            putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg)
            putExtra("fromFavoriteChannel", fromFavoritesChannel)
        }
        // 459 is the request code a result for this screen comes back with; the intent is returned
        // as well as started.
        startActivityForResult(intent, 459)
        return intent
    }

}
