/*
 * A row view that inflates a custom layout around a HorizontalGridView, with left and right arrow
 * images. updateArrowsVisibility sets the arrows' visibility from the selected position.
 * maxVisibleItemCount must be set before that method does anything. Arrows show only when the row
 * is visible, holds more items than fit, and has a selection.
 */
package com.brivofen.android.ottplayer.leanback.launcher.grid.row

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.leanback.widget.HorizontalGridView

import com.brivofen.android.ottplayer.R

class CustomListRowView(context: Context) : RelativeLayout(context, null) {
  init {
    // Inflate the custom list row template.
    LayoutInflater.from(context).inflate(R.layout.custom_list_row, this)
  }

  /**
   * Declared after the first init block, so the layout is already inflated when this lookup runs.
   */
  val gridView: HorizontalGridView = findViewById(R.id.row_content)

  // Maximum number of items visible at once; NO_POSITION_AVAILABLE until set.
  var maxVisibleItemCount = Companion.NO_POSITION_AVAILABLE

  /**
   * Null when the inflated layout lacks the view; visibility updates then skip that arrow.
   */
  private val leftArrow: ImageView? = findViewById(com.bulsat.android.bbox.R.id.left_row_arrow)
  private val rightArrow: ImageView? = findViewById(com.bulsat.android.bbox.R.id.right_row_arrow)

  fun updateArrowsVisibility(isMeVisible: Boolean) {
    if (maxVisibleItemCount == Companion.NO_POSITION_AVAILABLE) {
      // Won't process if we don't know how many items we have in the grid range.
      return
    }

    val position = gridView.selectedPosition
    val adaptersItemCount = gridView.adapter?.itemCount ?: 0

    val (leftVisibility, rightVisibility) =
        when {
          isMeVisible && (adaptersItemCount > maxVisibleItemCount) && position != -1  -> {
            val last = adaptersItemCount - 1
            when {
              // Example with maxVisibleItemCount 5 and 12 items: half is 2 and last is 11.
              // Positions 0–2 show only the right arrow, 9–11 only the left, and 3–8 show both.
              position in 0..(maxVisibleItemCount/ 2) -> View.GONE to View.VISIBLE
              last - (maxVisibleItemCount/ 2) <= position &&
                  position <= last -> View.VISIBLE to View.GONE
              else -> View.VISIBLE to View.VISIBLE
            }
          }
          else -> {
            View.GONE to View.GONE
          }
        }

    leftArrow?.visibility = leftVisibility
    rightArrow?.visibility = rightVisibility
  }

  init {
    gridView.setHasFixedSize(false)

    descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
  }

  companion object {
    private const val NO_POSITION_AVAILABLE = -1
  }
}
