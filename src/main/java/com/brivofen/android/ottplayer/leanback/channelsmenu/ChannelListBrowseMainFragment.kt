/*
 * Hosts a two-page pager on a leanback browse screen: page 0 lists the channels of one category,
 * and page 1 shows the guide rows of the channel last focused on page 0. Item listeners record the
 * focused ChannelItemRow, and switching to page 1 feeds it to the archive fragment's
 * selectedChannelId and loadData and to the title listener. Before the pager leaves the list, a
 * hook checks the focused channel: a locked channel first needs a password, and one without access
 * shows a toast. Listeners are attached in onStart and removed in onStop, and reminder changes on
 * the archive page are forwarded to the channel list.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapter
import androidx.leanback.app.BrowseSupportFragment.MainFragmentAdapterProvider
import androidx.viewpager.widget.ViewPager

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.ToastUtil

private const val PAGE_COUNT = 2
/**
 * Page indexes shared by the adapter, the page change listener, the set-current-item hook and
 * onBack.
 */
private const val PAGE_POSITION_CHANNEL_LIST = 0
private const val PAGE_POSITION_CHANNEL_ARCHIVE = 1

class ChannelListBrowseMainFragment : Fragment(), MainFragmentAdapterProvider, DividerFragment, BackStackFragment {

    /**
     * Stays -1 only when the fragment has no arguments, because a bundle without category_id makes
     * getLong return 0.
     */
    private var mCategoryId: Long = -1

    private var mPagerAdapter: PagerAdapter? = null
    /**
     * Both pages are created once with this fragment and handed out by the pager adapter, so
     * listeners set on them persist across page switches. When the child fragment manager
     * restores the pages, these fields are pointed at the restored instances.
     */
    private var mChannelListFragment = ChannelListCategoryFragment()
    private var mChannelArchiveFragment = ChannelListEpgFragment()
    /**
     * Null before onCreateView, after onDestroyView, and when the inflated root is not this pager
     * type.
     */
    private var mPager: ChannelListBrowseMainFragmentViewPager? = null
    /**
     * The row last focused on the list page, which decides what the archive page loads and which
     * channel the page switch check looks at.
     */
    private var mChannelItemRow: ChannelItemRow? = null


    /**
     * Receives an empty string when the list page is selected and " / " plus the channel name when
     * the archive page is selected.
     */
    var onTitleChangedListener: ((String) -> Unit)? = null

    // To save the state of visibility in case the view is not created yet
    private var dividerVisibility: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mCategoryId = arguments?.getLong("category_id") ?: -1
        // The category id reaches the list fragment before the pager adapter is built.
        mChannelListFragment.categoryId = mCategoryId
        mPagerAdapter = PagerAdapter(childFragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.channel_list_pager, container, false)
        // When the layout root is not the custom pager, the fragment returns a null view.
        return (view as? ChannelListBrowseMainFragmentViewPager)?.let {
            it.adapter = mPagerAdapter
            mPager = it
            // Applying the state of divider visibility
            DividerFragment.setBackground(dividerVisibility,
                    it,
                    context)
            mPager
        }
    }

    override fun onStart() {
        super.onStart()
        mPager?.addOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = mOnSetCurrentItemListener
        // Reminder changes on the archive page reach the list page only between onStart and
        // onStop.
        mChannelArchiveFragment.onReminderChangeListener = { add, epg ->
            mChannelListFragment.onReminderChanged(add, epg)
        }
    }

    override fun onStop() {
        super.onStop()
        mPager?.removeOnPageChangeListener(mOnPageChangeListener)
        mPager?.onSetCurrentItemListener = null
        mChannelArchiveFragment.onReminderChangeListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPager = null
    }

    // Provides scaling of the fragment
    override fun getMainFragmentAdapter(): MainFragmentAdapter<*> {
        val mainFragmentAdapter = MainFragmentAdapter(this)
        mainFragmentAdapter.setScalingEnabled(true)
        return mainFragmentAdapter
    }

    override fun setDividerVisibility(visible: Boolean) {
        // Stored so that onCreateView can apply it when no view exists yet.
        this.dividerVisibility = visible
        // Display of divider is supported when the view is present
        DividerFragment.setBackground(visible, view, context)
    }

    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return PAGE_COUNT
        }

        /**
         * FragmentPagerAdapter asks for a page here only when its fragment manager holds none for
         * that position, so these instances are used on first creation.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == PAGE_POSITION_CHANNEL_LIST) {
                mChannelListFragment.addOnItemViewListener { _, item, _, _ ->
                    mChannelItemRow = item as? ChannelItemRow
                }
                mChannelListFragment
            } else {
                mChannelArchiveFragment
            }
        }

        /**
         * The super call can return a page restored by the child fragment manager instead of the
         * one from getItem. Such a page is given the category id and focus listener, or the
         * current reminder listener, and the field is pointed at it so later calls reach the page
         * on screen.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is ChannelListCategoryFragment && fragment !== mChannelListFragment) {
                fragment.categoryId = mCategoryId
                fragment.addOnItemViewListener { _, item, _, _ ->
                    mChannelItemRow = item as? ChannelItemRow
                }
                mChannelListFragment = fragment
            } else if (fragment is ChannelListEpgFragment && fragment !== mChannelArchiveFragment) {
                fragment.onReminderChangeListener = mChannelArchiveFragment.onReminderChangeListener
                mChannelArchiveFragment = fragment
            }
            return fragment
        }
    }

    private val mOnPageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            if (position == PAGE_POSITION_CHANNEL_LIST) {
                // Going back to the list clears the archive page and the title suffix.
                mChannelArchiveFragment.reset()
                onTitleChangedListener?.invoke("")
            }

            else if (position == PAGE_POSITION_CHANNEL_ARCHIVE) {
                // With no focused channel the archive page is left as it is, and the title is not
                // changed.
                val channelId = mChannelItemRow?.channelId ?: return
                mChannelArchiveFragment.selectedChannelId = channelId
                mChannelArchiveFragment.loadData()
                // For a channel named Sport the listener receives " / Sport".
                onTitleChangedListener?.invoke(" / " + mChannelItemRow?.channelName)
            }

        }

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    private var mOnSetCurrentItemListener =
            object : ChannelListBrowseMainFragmentViewPager.OnSetCurrentItemListener {
                // The checks run only while the list page is showing, and true is returned when
                // the hook has taken over the request with a dialog or a toast.
                override fun onSetCurrentItem(item: Int): Boolean {
                    val pager: ChannelListBrowseMainFragmentViewPager =
                            mPager ?: return false
                    if (pager.currentItem == PAGE_POSITION_CHANNEL_LIST) {
                        val row: ChannelItemRow = mChannelItemRow ?: return false
                        val channel = ChannelController.getChannelItemByID(row.channelId) ?: return false
                        // isLocked is compared to true, so a null result counts as unlocked.
                        if (row.isLocked() == true) {
                            // Show channel password dialog
                            val dialog = ChannelPasswordDialogFragment.newInstance(channel)
                            dialog.isCancelable = false
                            // A correct password unlocks the rows and retries the same page
                            // change, while a wrong one leaves the pager in place; the dialog
                            // cannot be dismissed without an answer.
                            dialog.setOnPasswordCheckListener { ok ->
                                if (ok) {
                                    mChannelListFragment.unlockRows(row)
                                    pager.setCurrentItem(item)
                                }
                            }
                            dialog.show(requireFragmentManager(), "")
                            return true
                        }

                        else if (channel.access == 0) {
                            context?.let { ToastUtil.showStyledToastMessage(it, it.getString(R.string.no_access_channel)) }
                            return true
                        }
                    }
                    return false
                }
            }


    override fun onBack(): Boolean {
        // On the archive page Back returns to the list and is consumed, while on the list it
        // returns false so the caller handles it.
        return if (mPager?.currentItem != PAGE_POSITION_CHANNEL_LIST) {
            mPager?.currentItem = PAGE_POSITION_CHANNEL_LIST
            true
        } else {
            false
        }
    }
}
