/*
 * Shows one VOD subcategory as a name header above a tabbed pager of sort orders. newInstance
 * stores category id, subcategory id and name in the arguments. onCreate reads them back, gets a
 * SubcategoryViewModel scoped to this fragment and starts fetching the items. onCreateView builds
 * the pager on the child fragment manager; each page then asks its parent fragment for the same
 * ViewModel and observes it. The listener properties must be assigned before the view is created,
 * because they are copied into the adapter only then.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.tab.LeanbackTabLayout
import androidx.leanback.tab.LeanbackViewPager
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R

/**
 * Leanback fragment responsible for displaying the page for a single VOD
 * subcategory.
 *
 * The page features three tabs for different ordering of the items - by
 * rating, alphabetically and by most recent.
 * Each tab's contents are implemented in the {@see SubcategoryPagerFragment}
 * class.
 */
class SubcategoryFragment : Fragment() {
	private lateinit var categoryName: TextView
	private lateinit var viewPager: LeanbackViewPager
	private lateinit var tabLayout: LeanbackTabLayout
	/**
	 * Scoped to this fragment, so each child page asking its parent for a SubcategoryViewModel
	 * receives this same instance.
	 */
	private lateinit var viewModel: SubcategoryViewModel

	private var subcategoryName: String? = null
	/**
	 * -1 remains when no arguments were given and is passed to the fetch as is.
	 */
	private var categoryId = -1
	private var subcategoryId = -1

	/**
	 * Read only in onCreateView; assigning them afterwards does not reach the adapter or pages
	 * already built.
	 */
	var onItemViewClickedListener: OnItemViewClickedListener? = null
	var onItemViewSelectedListener: OnItemViewSelectedListener? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			categoryId = it.getInt(KEY_CATEGORY_ID, -1)
			subcategoryId = it.getInt(KEY_SUBCATEGORY_ID, -1)
			subcategoryName = it.getString(KEY_SUBCATEGORY_NAME)
		}

		// NewInstanceFactory builds the ViewModel through its no-argument constructor; the
		// provider returns the existing one for this owner when there is one.
		viewModel = ViewModelProvider(
			this,
			ViewModelProvider.NewInstanceFactory()
		).get(SubcategoryViewModel::class.java)

		// Runs on every onCreate, including when the fragment is recreated.
		viewModel.fetchAllItemsBySubcategory(
			category = categoryId,
			subcategory = subcategoryId
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// Inflates with the Leanback AppCompat theme whatever theme the host context has.
		val ctw = ContextThemeWrapper(
			context,
			R.style.Theme_AppCompat_Leanback
		)

		return LayoutInflater
			.from(ctw)
			.inflate(
				R.layout.fragment_vod_subcategory,
				container,
				false
			).apply {
				// childFragmentManager makes each page a child of this fragment, which the pages'
				// requireParentFragment call depends on.
				val itemsAdapter = SubcategoriesAdapter(
					childFragmentManager,
					onItemViewSelectedListener,
					onItemViewClickedListener,
					this@SubcategoryFragment.resources
				)

				categoryName = findViewById(R.id.tv_category_name)

				viewPager = findViewById<LeanbackViewPager>(R.id.vp_categories).apply {
					// Keeps one page on each side alive; with three tabs, all of them stay alive
					// while the middle one is shown.
					offscreenPageLimit = 1
					adapter = itemsAdapter
				}

				tabLayout = findViewById<LeanbackTabLayout>(R.id.tabsBarLayout).apply {
					// The tabs take their labels from the adapter's getPageTitle.
					setupWithViewPager(viewPager)
				}

				// A missing name argument leaves the header text null.
				categoryName.text = subcategoryName
			}
	}

	companion object {
		/**
		 * The categoryName parameter is stored under KEY_SUBCATEGORY_NAME and shown as the header.
		 */
		fun newInstance(
			category: Int,
			subcategory: Int,
			categoryName: String
		) = SubcategoryFragment().apply {
			arguments = Bundle().apply {
				putInt(KEY_CATEGORY_ID, category)
				putInt(KEY_SUBCATEGORY_ID, subcategory)
				putString(KEY_SUBCATEGORY_NAME, categoryName)
			}
		}
	}
}
