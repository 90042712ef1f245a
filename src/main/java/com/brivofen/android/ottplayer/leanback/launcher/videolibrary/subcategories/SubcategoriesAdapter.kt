/*
 * Supplies the three tab pages of a subcategory screen, each a SubcategoryPagerFragment showing
 * the same items in a different sort order. getItem turns a page position into a SortOrder through
 * getItemSortOrder and passes both listeners to the new page. instantiateItem gives the listeners
 * again to pages the fragment manager restored itself. getPageTitle turns the same positions into
 * tab labels, so the index constants tie all three mappings together.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED, which the page's
 * selection filter checks.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import android.content.res.Resources
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryViewModel.SortOrder

class SubcategoriesAdapter(fragmentManager: FragmentManager,
	private val onItemViewSelectedListener: OnItemViewSelectedListener?,
	private val onItemViewClickedListener: OnItemViewClickedListener?,
	private val resources: Resources
) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

	/**
	 * The pager requests positions 0 until this count, so PAGES_COUNT must match the three index
	 * constants below.
	 */
	override fun getCount() = PAGES_COUNT

	/**
	 * Called only when no fragment exists yet for the position; position 1, for example, builds a
	 * page sorted by TITLE.
	 */
	override fun getItem(position: Int): Fragment {
		return SubcategoryPagerFragment.newInstance(
			getItemSortOrder(position),
			onItemViewClickedListener,
			onItemViewSelectedListener
		)
	}

	/**
	 * Pages that the fragment manager restores skip getItem, so they get the listeners here.
	 */
	override fun instantiateItem(container: ViewGroup, position: Int): Any =
		super.instantiateItem(container, position).also {
			(it as? SubcategoryPagerFragment)?.let { page ->
				page.setOnItemViewClickedListener(onItemViewClickedListener)
				page.setOnItemViewSelectedListener(onItemViewSelectedListener)
			}
		}

	/**
	 * Any position other than the three constants falls back to the most-recent label.
	 */
	override fun getPageTitle(position: Int): CharSequence =
		when(position) {
			RATING_INDEX -> resources.getString(
				R.string.bbox_vod_sub_category_most_rated
			)
			ALPHABETIC_INDEX -> resources.getString(
				R.string.bbox_vod_sub_category_alphabetical
			)
			LAST_ADDED_INDEX -> resources.getString(
				R.string.bbox_vod_sub_category_most_recent
			)
			else -> resources.getString(R.string.bbox_vod_sub_category_most_recent)
		}

	/**
	 * Position 0 gives RATING, 1 gives TITLE and 2 gives RECENCY; any other value gives NONE.
	 */
	private fun getItemSortOrder(position: Int): SortOrder =
		when (position) {
			RATING_INDEX -> SortOrder.RATING
			ALPHABETIC_INDEX -> SortOrder.TITLE
			LAST_ADDED_INDEX -> SortOrder.RECENCY
			else -> SortOrder.NONE
		}

	companion object {
		const val PAGES_COUNT = 3

		/**
		 * Tab positions, left to right, shared by getPageTitle and getItemSortOrder; changing one
		 * means updating both whens.
		 */
		const val RATING_INDEX = 0
		const val ALPHABETIC_INDEX = 1
		const val LAST_ADDED_INDEX = 2
	}
}
