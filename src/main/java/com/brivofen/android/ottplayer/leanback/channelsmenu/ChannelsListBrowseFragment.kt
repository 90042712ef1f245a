/*
 * Builds the category headers of the channels browse screen and creates a channel list page for
 * whichever header is chosen. getCategories reads the categories from ChannelController, puts an
 * extra entry at the front and turns each into a PageRow whose header carries the category id;
 * PageRowFragmentFactory later reads that id back to build the page. The selected header position
 * is loaded from ChannelController when the view is created and written back on stop.
 * getHeaderPresenter uses that same stored position to mark the chosen category. The
 * prepareEntranceTransition in setupUi is matched by the startEntranceTransition at the end of
 * getCategories.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import com.brivofen.android.ottplayer.CHANNEL_LIST_CATEGORIES
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuTitleView
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.utils.CategoriesUtil

import org.greenrobot.eventbus.EventBus

class ChannelsListBrowseFragment: AbstractBrowseFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    companion object {
        @JvmStatic
        val DEFAULT_SELECTED_POSITION = 0
    }

    /**
     * Holds the categories from the last getCategories call, with the added entry at index 0; it
     * is empty until then, so header presenters built earlier get an empty selected category.
     */
    private var categoriesList = mutableListOf<ChannelCategoryWrapper>()

    /**
     * Picks the header to highlight from the stored category position: with categories [all, A,
     * B], a stored position of 1 gives A's id, while a position of 3 or -1 falls outside the list
     * and gives an empty id.
     */
    override fun getHeaderPresenter(item: Row, isSelected: Boolean): IconHeaderItemPresenter {
        val index: Int = ChannelController.getChannelCategoryPosition()
        return if (index in 0 until categoriesList.size) {
            IconHeaderItemPresenter(hasParentFocus = isSelected, selectedCategory = categoriesList[index].categoryId)
        } else {
            IconHeaderItemPresenter(hasParentFocus = isSelected, selectedCategory = "")
        }
    }

    override fun getFragmentFactory(): PageRowFragmentFactory{
        return PageRowFragmentFactory()
    }

    /**
     * Finds the drawable for the row at the given position through the category id kept on its
     * header; an empty id is used when nothing is selected or there are no rows.
     */
    override fun getCategoryDrawableId(position: Int): Int? {
        val categoryId = getCurrentCategoryId(position, rowsAdapter)
        return CategoriesUtil.getChannelsCategoriesDrawable(categoryId)
    }

    /**
     * The header's imageId holds the category id, as set in createRows; every row in the adapter
     * must be a PageRow with a CategoriesHeaderItem, or the casts throw.
     */
    private fun getCurrentCategoryId(position: Int, rowsAdapter: ArrayObjectAdapter): String {
        if (selectedPosition < 0 || rowsAdapter.size() == 0) {
            return ""
        }

        val row: PageRow = rowsAdapter.get(position) as PageRow
        return (row.headerItem as CategoriesHeaderItem).imageId
    }

    override fun setupUi() {
        prepareEntranceTransition()
        enableMainFragmentScaling(true)
        setSearchAffordanceColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.transparent
            )
        )
    }

    /**
     * Adds one PageRow per category in list order, using the index as the header id and the
     * category id as the header's imageId; a null list adds nothing.
     */
    private fun createRows(categoriesList: MutableList<ChannelCategoryWrapper>?) {
        categoriesList?.let { list ->
            list.forEachIndexed{ index, item ->
                rowsAdapter.add(PageRow(CategoriesHeaderItem(index.toLong(), item.name ,item.categoryId)))
            }
        }
    }

    override fun getCategories() {
        // getString below needs the fragment to be attached, so nothing is built before that.
        if (!isAdded){
            return
        }

        categoriesList = ChannelController.categories
        val allCategoryWrapper = ChannelCategoryWrapper()
        allCategoryWrapper.name = getString(R.string.all_categories_text)
        // This id must stay numeric, because the page factory converts every header's id with
        // toLong.
        allCategoryWrapper.categoryId = "7777777"
        categoriesList.add(0, allCategoryWrapper)

        // A fresh adapter is created, so the rows are not appended to a previous set before the
        // adapter is handed to the browse fragment.
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows(categoriesList)
        adapter = rowsAdapter
        // Ends the transition prepared in setupUi now that the rows exist.
        startEntranceTransition()
        TraceHelper.stopTrace(CHANNEL_LIST_CATEGORIES)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the header position that onStop saved.
        selectedPosition = ChannelController.getChannelCategoryPosition()
    }

    override fun onStop() {
        super.onStop()
        // A negative position means nothing is selected, so the saved position is left unchanged.
        if(selectedPosition < 0) return
        ChannelController.setChannelCategoryPosition(selectedPosition)
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return BrowseSupportFragment.MainFragmentAdapter<Fragment>(this)
    }

    /**
     * Builds the content page for a header when the browse fragment asks for one.
     */
    inner class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment {
            val pageRow: PageRow = rowObj as PageRow
            val categoryId = (pageRow.headerItem as CategoriesHeaderItem).imageId
            val bundle = Bundle()
            // toLong throws if the header's category id is not numeric.
            bundle.putLong("category_id", categoryId.toLong())
            val newItem = ChannelListBrowseMainFragment()
            newItem.arguments = bundle
            // rowTitle keeps the header name so the title listener can prefix it: with the header
            // Movies and the inner title Drama, the listener reports "/ MoviesDrama ".
            pageRow.headerItem?.name?.let { rowTitle = it }
            EventBus.getDefault().post(HandleClockEvent(View.VISIBLE))
            newItem.setDividerVisibility(true)
            // The parent must be a MainMenuBrowseFragment, because the cast inside the listener
            // throws otherwise.
            newItem.onTitleChangedListener = { title ->
                onTitleChangedListener?.invoke("/ $rowTitle$title ")

                // The clock is shown only while there is no inner title
                val mainMenuBrowseFragment: MainMenuBrowseFragment = parentFragment as MainMenuBrowseFragment
                val titleView = mainMenuBrowseFragment.getTitleView() as? MainMenuTitleView
                titleView?.toggleClock(title.isEmpty())
            }
            return newItem
        }
    }
}
