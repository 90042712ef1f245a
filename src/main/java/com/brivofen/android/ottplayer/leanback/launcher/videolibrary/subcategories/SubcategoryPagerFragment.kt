/*
 * One tab of the subcategory screen: a poster grid showing the parent's items in one SortOrder.
 * newInstance stores the order's ordinal and sets the listeners. onCreate decodes the order,
 * shares the parent fragment's SubcategoryViewModel and installs the grid presenter and adapter.
 * onViewCreated observes the sorted list into rowsAdapter. Selection events go through a wrapper
 * that forwards them only while this page is resumed, so pages kept alive off screen report
 * nothing.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryPosterPresenter

/**
 * Single tabbed page for subcategory items ordering.
 * The stored arguments are used to determine the desired SortOrder for
 * the contents of the page.
 *
 * Utilizes `SubcategoryVerticalGridFragment` for the actual grid display.
 */
class SubcategoryPagerFragment : SubcategoryVerticalGridFragment() {

	private lateinit var viewModel: SubcategoryViewModel

	/**
	 * Remains NONE when the fragment has no arguments.
	 */
	private var sortOrder: SubcategoryViewModel.SortOrder =
		SubcategoryViewModel.SortOrder.NONE

	/**
	 * The caller's listener; the grid itself is given the filtering wrapper below instead.
	 */
	private var externalOnItemViewSelectedListener: OnItemViewSelectedListener? = null

	/**
	 * Created with the fragment rather than its view, so it outlives view recreation; the observer
	 * refills it.
	 */
	private val rowsAdapter = ArrayObjectAdapter(
		VideoLibraryPosterPresenter()
	)

	/**
	 * Events are dropped below RESUMED, such as on a neighbour page held in STARTED by the pager.
	 */
	private val onItemViewSelectedListener = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
		externalOnItemViewSelectedListener?.let {
			if (this@SubcategoryPagerFragment
					.lifecycle
					.currentState
					.isAtLeast(Lifecycle.State.RESUMED))
				it.onItemSelected(itemViewHolder, item, rowViewHolder, row)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
			// Matches the stored ordinal against the enum constants; a missing value or an ordinal
			// with no constant yields NONE.
			sortOrder = SubcategoryViewModel.SortOrder.values().find { order ->
				order.ordinal == it.getInt(
					KEY_SORT_ORDER,
					SubcategoryViewModel.SortOrder.NONE.ordinal
				)
			} ?: SubcategoryViewModel.SortOrder.NONE
		}

		// Throws unless this fragment is a child of another; under SubcategoryFragment this
		// returns the instance that started the fetch.
		viewModel = ViewModelProvider(
			requireParentFragment(),
			ViewModelProvider.NewInstanceFactory()
		).get(SubcategoryViewModel::class.java)

		// Presenter and adapter are set here, before the superclass builds the grid view.
		setupRowAdapter()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Wraps the inflater so the grid uses the VOD subcategory Leanback theme.
		val ctw = ContextThemeWrapper(
			context,
			R.style.Theme_AppCompat_Leanback_BBox_VodSubcategory
		)

		return super.onCreateView(
			LayoutInflater.from(ctw),
			container,
			savedInstanceState
		)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Bound to viewLifecycleOwner, so a recreated view adds one fresh observer; setItems with
		// no diff callback replaces the whole list.
		viewModel.getAllSubcategoryItems(sortOrder).observe(
			viewLifecycleOwner,
			{ items -> rowsAdapter.setItems(items, null) }
		)
	}

	override fun onResume() {
		super.onResume()

		/**
		 * Selects the first item whenever this page becomes the resumed one.
		 */
		setSelectedPosition(0)
		// Rebinds only position 0, the item just selected.
		adapter.notifyItemRangeChanged(0, 1)
	}

	/**
	 * A non-null listener installs the filtering wrapper on the grid; null clears the grid
	 * listener and the external one.
	 */
	override fun setOnItemViewSelectedListener(listener: OnItemViewSelectedListener?) {
		super.setOnItemViewSelectedListener(
			listener?.let { onItemViewSelectedListener }
		)

		externalOnItemViewSelectedListener = listener
	}

	/**
	 * ZOOM_FACTOR sets the focus zoom and COLUMNS the grid width.
	 */
	private fun setupRowAdapter() {
		gridPresenter = VerticalGridPresenter(ZOOM_FACTOR).apply {
			numberOfColumns = COLUMNS
		}
		adapter = rowsAdapter
	}

	companion object {
		private const val KEY_SORT_ORDER = "sort_order"

		/**
		 * Only the ordinal goes into the Bundle; the listeners are set directly, so a restored
		 * page has none until SubcategoriesAdapter.instantiateItem sets them again.
		 */
		fun newInstance(
			sortOrderIndex: SubcategoryViewModel.SortOrder,
			onItemViewClickedListener: OnItemViewClickedListener?,
			onItemViewSelectedListener: OnItemViewSelectedListener?
		) = SubcategoryPagerFragment().apply {
			arguments = Bundle().apply {
				putInt(KEY_SORT_ORDER, sortOrderIndex.ordinal)
			}

			setOnItemViewClickedListener(onItemViewClickedListener)
			setOnItemViewSelectedListener(onItemViewSelectedListener)
		}
	}
}
