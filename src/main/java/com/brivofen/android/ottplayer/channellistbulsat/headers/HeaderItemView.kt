/*
 * Draws one category header as an inflated layout with an icon and a label, and restyles it when
 * selection changes. The constructor inflates the layout and caches its views. setCategoryName
 * fills in the content. setSelected then changes text colour and size, item width, the label's
 * start anchor, and the icon tint and size together, so the selected header stands out from its
 * neighbours.
 */
package com.brivofen.android.ottplayer.channellistbulsat.headers

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R

class HeaderItemView(context: Context) : FrameLayout(context) {

    private var categoryTextView: TextView? = null
    private var categoryImageView: ImageView? = null
    var itemRoot: ConstraintLayout? = null

    /**
     * The item fills its parent's height and sizes its width to content; it is not focusable
     * itself, so focus and selection are driven from outside.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val root = LayoutInflater.from(context)
            .inflate(R.layout.item_bulsatcom_channels_header, this, true)
        categoryTextView = root.findViewById(R.id.category_text_view)
        categoryImageView = root.findViewById(R.id.category_icon)
        itemRoot = root.findViewById(R.id.itemRoot)
        this.isFocusable = false
    }

    fun setSelected(selected: Boolean, alignEnd: Boolean) {
        super.setSelected(selected)

        val textColor = if (selected) R.color.white else R.color.menu_icon_inactive

        categoryTextView?.setTextColor(ContextCompat.getColor(context, textColor))

        categoryTextView?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(
                if (selected) R.dimen.channelList_horizontal_header_text_big
                else R.dimen.channelList_horizontal_header_text_small
            )
        )
        // The width is set on the existing params and then assigned back, because assigning
        // layoutParams is what asks the view to lay out again at the new width.
        itemRoot?.layoutParams = itemRoot?.layoutParams.apply {
            this?.width = context.resources.getDimensionPixelSize(
                if (selected) R.dimen.channel_list_image_width
                else R.dimen.bulsatcom_header_small_width
            )
        }
        // The constraints are cloned from the current layout so that only the label's start anchor
        // changes. With alignEnd, passing UNSET drops the pin to the parent start; otherwise the
        // label is pinned to the parent start.
        ConstraintSet().apply {
            clone(itemRoot)
            connect(
                R.id.category_text_view,
                ConstraintSet.START,
                if (alignEnd) ConstraintSet.UNSET else ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
        }.applyTo(itemRoot)
        // MULTIPLY tints the icon with the same colour as the label, so icon and text switch
        // between white and inactive together.
        categoryImageView?.setColorFilter(
            ContextCompat.getColor(context, textColor),
            PorterDuff.Mode.MULTIPLY
        )
        // Width and height come from the same dimen, so the icon stays square at either size.
        categoryImageView?.layoutParams = categoryImageView?.layoutParams.apply {
            this?.width = context.resources.getDimensionPixelSize(
                if (selected) R.dimen.bulsatcom_category_image_size_big
                else R.dimen.bulsatcom_category_image_size
            )
            this?.height = context.resources.getDimensionPixelSize(
                if (selected) R.dimen.bulsatcom_category_image_size_big
                else R.dimen.bulsatcom_category_image_size
            )
        }
    }

    fun setCategoryName(categoryName: String?, catDrawable: Int) {
        categoryImageView?.setImageDrawable(context.getDrawable(catDrawable))
        categoryTextView?.text = categoryName
    }
}
