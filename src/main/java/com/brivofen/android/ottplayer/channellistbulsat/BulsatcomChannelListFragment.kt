/*
 * Builds a channel-list screen from a horizontal row of category headers and two child fragments:
 * a channel list and an EPG info panel. An activity-scoped view model supplies the categories, the
 * starting category and the mapping from channel to category. Left and right presses in the
 * channel list move through the headers with wrap-around, tell the view model, and then, on a
 * posted step, select the first channel of the new category. Selecting a channel moves the header
 * highlight to that channel's category and sends the running programme to the info panel. While
 * the list is settling, that update waits until scrolling stops. onCreate must run before
 * onCreateView, because viewModel is lateinit.
 */
package com.brivofen.android.ottplayer.channellistbulsat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.ChannelListRowsFragment
import com.brivofen.android.ottplayer.channellistbulsat.headers.HeadersAdapter
import com.brivofen.android.ottplayer.channellistbulsat.list.BulsatcomChannelListRowsFragment
import com.brivofen.android.ottplayer.channellistbulsat.list.HorizontalNavigationListener
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper

class BulsatcomChannelListFragment : Fragment() {

    private lateinit var viewModel: ChannelListViewModel

    private var headersGridView: HorizontalGridView? = null
    private var channelListCategoryFragment: BulsatcomChannelListRowsFragment? = null

    /**
     * Last row passed to onChannelSelected, possibly null; the scroll listener reads it to fill
     * the info panel once a settling scroll ends.
     */
    var selectedRow: ChannelItemRow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to requireActivity() gives every fragment of this activity that asks for
        // ChannelListViewModel the same instance, so category state is shared.
        viewModel = ViewModelProvider(
                requireActivity(),
                LauncherViewModelFactory(requireActivity().application)
        ).get(ChannelListViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bulsatcom_channels, container, false)
        val categories = viewModel.categories
        val initialCategoryPosition = viewModel.getInitialCategoryPosition()
        val headers = view.findViewById<HorizontalGridView>(R.id.headers_grid_view)
        headers.run {
            windowAlignment = HorizontalGridView.WINDOW_ALIGN_NO_EDGE
            windowAlignmentOffsetPercent = 0f
            windowAlignmentOffset = context.resources.getDimensionPixelSize(R.dimen.bulsatcom_channel_list_offset)
            itemAlignmentOffsetPercent = 0f
            // A negative initial position falls back to the first header.
            selectedPosition = if (initialCategoryPosition >= 0) initialCategoryPosition else 0
            val headersAdapter = HeadersAdapter(categories)
            // The highlighted header is tracked by category id in the adapter, apart from the
            // grid's selected position, so both must be updated together.
            headersAdapter.selectedCategory = categories[selectedPosition].categoryId
            adapter = headersAdapter
        }
        headersGridView = headers
        val headersOverlay = view.findViewById<View>(R.id.headers_overlay)
        val epgInfoFragment = ChannelListRowsFragment()
        val categoryFragment = BulsatcomChannelListRowsFragment()
        // epg and updateEpgsAfterScroll are locals captured by both the channel-selection lambda
        // and the scroll listener below, which makes them the state those two callbacks share.
        var epg: EpgDbModel? = null
        var updateEpgsAfterScroll = false
        val horizontalNavigationListener = object : HorizontalNavigationListener {
            override fun onLeft() {
                headersGridView?.run {
                    // The position may become -1 here or categories.size in onRight;
                    // navigateInHeaders wraps both ends.
                    navigateInHeaders(categories, selectedPosition - 1)
                }
            }

            override fun onRight() {
                headersGridView?.run {
                    navigateInHeaders(categories, selectedPosition + 1)
                }
            }
        }
        categoryFragment.horizontalNavigationListener = horizontalNavigationListener
        categoryFragment.onChannelSelected = { channelItemRow: ChannelItemRow? ->
            selectedRow = channelItemRow
            headersGridView?.run {
                val categoryIdByChannelId = viewModel.getCategoryByChannelId(channelItemRow?.channelId)
                // Headers move only when the channel's category is known and differs from the
                // selected one, so a null lookup leaves the header row alone.
                if (categoryIdByChannelId != categories[selectedPosition].categoryId && categoryIdByChannelId != null) {
                    val position = categories.indexOfFirst { it.categoryId == categoryIdByChannelId }
                    if (position in categories.indices) {
                        smoothScrollToPosition(position)
                        (adapter as? HeadersAdapter)?.selectedCategory = categories[position].categoryId
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            epg = channelItemRow?.epgList?.firstOrNull {
                isEpgCurrent(it.start)
            }
            updateEpgsAfterScroll = (categoryFragment.gridPresenter as VerticalGridPresenterChannelList).gridViewHolder?.gridView?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
            if (!updateEpgsAfterScroll) {
                epgInfoFragment.updateEpgs(
                        channelItemRow?.channel,
                        epg?.let { mapEpgDbModel(it) }
                )
            }
        }
        // The flag true shows the overlay, brings the info panel to full opacity and moves focus
        // into its horizontal grid; false dims the panel to half opacity over 300 ms.
        categoryFragment.onSecondLevelSelectChanged = {
            headersOverlay.visibility = if (it) View.VISIBLE else View.INVISIBLE
            if (it) {
                epgInfoFragment.verticalGridView?.animate()?.alpha(1f)?.setDuration(300)?.start()
                epgInfoFragment.horizontalGridView?.requestFocus()
            } else {
                epgInfoFragment.verticalGridView?.animate()?.alpha(0.5f)?.setDuration(300)?.start()
            }
        }
        // Back pressed inside the info panel is handled by the same callback the channel list
        // uses.
        epgInfoFragment.onChannelInfoBackPressed = categoryFragment.onChannelInfoBackPressed
        categoryFragment.verticalScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Details skipped while the list was settling are applied once scrolling stops
                if (newState == RecyclerView.SCROLL_STATE_IDLE && updateEpgsAfterScroll) {
                    epgInfoFragment.updateEpgs(
                            selectedRow?.channel,
                            epg?.let { mapEpgDbModel(it) }
                    )
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        }
        // Both child fragments are swapped in by a single transaction, so they are attached
        // together.
        childFragmentManager.beginTransaction().replace(com.bulsat.android.bbox.R.id.main_container, categoryFragment)
                .replace(R.id.epg_info_container, epgInfoFragment).commit()
        channelListCategoryFragment = categoryFragment
        return view
    }

    private fun navigateInHeaders(categories: List<ChannelCategoryWrapper>, newPosition: Int) {
        // Wrap-around example with 5 categories: -1 becomes 4, 5 becomes 0, and 2 stays 2.
        val correctedPosition = when {
            newPosition < 0 -> categories.size - 1
            newPosition >= categories.size -> 0
            else -> newPosition
        }
        viewModel.onCategoryChanged(categories[correctedPosition])
        headersGridView?.run {
            // Moves within range animate, while wrapped moves set the position directly; the check
            // uses the raw newPosition for this reason.
            if (newPosition >= 0 && newPosition < categories.size) {
                setSelectedPositionSmooth(correctedPosition)
            } else {
                selectedPosition = correctedPosition
            }
            (adapter as? HeadersAdapter)?.selectedCategory = categories[correctedPosition].categoryId
            adapter?.notifyDataSetChanged()
            // Posting delays channel selection until the queued header change has been handled on
            // the view's message queue.
            post { scrollToFirstFromCategory(correctedPosition) }
        }
    }

    private fun scrollToFirstFromCategory(position: Int) {
        val itemPosition = viewModel.firstChannelOfCategoryPosition(position)
        // A negative position means the category has no channel to select, so the list stays as it
        // is.
        if (itemPosition > -1) channelListCategoryFragment?.selectChannel(itemPosition)
    }

    private fun isEpgCurrent(startTime: Long): Boolean {
        // Compared in seconds and strictly before now, so a programme starting at this second does
        // not count; end times are not checked.
        return startTime < ServerTimeHelper.getCurrentTimeInSecconds()
    }
}
