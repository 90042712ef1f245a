package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import com.brivofen.android.ottplayer.R

open class SubcategoryVerticalGridFragment : VerticalGridSupportFragment() {

	/**
	 * Overrides the VerticalGridSupportFragment's onStart to remove
	 * the focus search listener of the grid frame.
	 */
	override fun onStart() {
		super.onStart()
		// Must run after super.onStart(), which sets the listener this clears; the view is
		// non-null between onCreateView and onDestroyView.
		view!!.findViewById<BrowseFrameLayout>(R.id.grid_frame)
			.setOnFocusSearchListener(null)
	}
}
