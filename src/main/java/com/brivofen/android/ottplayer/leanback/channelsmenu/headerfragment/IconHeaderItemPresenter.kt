/*
 * Draws menu headers as an icon plus label and recolors them for focus and menu transitions.
 * Binding casts each item to a PageRow with a CategoriesHeaderItem, maps its imageId to a drawable
 * through CategoriesUtil, and passes drawable, name and topOffset to updateUI, which subclasses
 * extend. Focus changes recolor the focused view directly, while onMainMenuHeadersTransition
 * recolors the cached iconView and headerLabel using the last focus state. onFragmentDestroy
 * clears those cached views.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.CategoriesUtil

/**
 * Presenter for menu header items showing an icon and a label.
 */

open class IconHeaderItemPresenter(
    private val showIcons: Boolean = true,
    private val hasParentFocus: Boolean = true,
    private val selectedCategory: String = ""
) : RowHeaderPresenter() {

    /**
     * Shared by all holders: each onCreateViewHolder overwrites these, so indicateSelection and
     * the transition methods tint only the most recently created header view.
     */
    private var headerLabel: TextView? = null
    private var iconView: ImageView? = null
    /**
     * Last focus state seen by onFocusChange on any header view; it picks the colors used by the
     * transition methods.
     */
    private var isFocused = false

    override fun onCreateViewHolder(viewGroup: ViewGroup): RowHeaderPresenter.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val layoutResource = R.layout.icon_header_item

        val rowHeaderView = inflater.inflate(layoutResource, null).apply {
            isFocusable = true
            onFocusChangeListener = View.OnFocusChangeListener {
                    view,
                    hasFocus ->
                onFocusChange(view, hasFocus)
            }
        }

        iconView = rowHeaderView.findViewById(R.id.headerIcon)
        headerLabel = rowHeaderView.findViewById(R.id.headerLabel)

        // When the parent list lacks focus, headers start in the faded color instead of the
        // inactive one.
        val idleColor = if (hasParentFocus) {
            ContextCompat.getColor(rowHeaderView.context, R.color.menu_icon_inactive)
        } else {
            ContextCompat.getColor(rowHeaderView.context, R.color.menu_icon_fade_out)
        }
        iconView?.imageTintList = ColorStateList.valueOf(idleColor)
        headerLabel?.setTextColor(idleColor)

        return RowHeaderPresenter.ViewHolder(rowHeaderView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val row = item as PageRow
        val headerItem = row.headerItem as CategoriesHeaderItem

        // With icons shown, a null id here makes updateUI mark the icon GONE.
        val drawableId = CategoriesUtil.getChannelsCategoriesDrawable(headerItem.imageId)
        val label = headerItem.name

        updateUI(viewHolder, drawableId, label, headerItem.topOffset)

        // Runs after updateUI so a matching selected category overrides the idle tint set at
        // creation.
        indicateSelection(headerItem.imageId, viewHolder)
    }

    protected fun indicateSelection(imageId: String, viewHolder: Presenter.ViewHolder) {
        // Example: with hasParentFocus false and selectedCategory "news", binding a header whose
        // imageId is "news" tints the cached icon and label menu_icon_inactive instead of the
        // faded creation color.
        if (!hasParentFocus && selectedCategory == imageId) {
            val iconColor = ContextCompat.getColor(viewHolder.view.context, R.color.menu_icon_inactive)
            iconView?.imageTintList = ColorStateList.valueOf(iconColor)
            headerLabel?.setTextColor(iconColor)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        viewHolder.view.findViewById<TextView>(R.id.headerLabel)?.text = ""
        viewHolder.view.findViewById<ImageView>(R.id.headerIcon)?.setImageDrawable(null)
    }

    /**
     * The empty body skips RowHeaderPresenter's default select-level alpha change, so headers are
     * not dimmed.
     */
    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder) {
        /* Intentionally empty. */

    }

    /**
     * @param imageId - the drawable resource id of the header icon, or null
     */
    protected open fun updateUI(
        viewHolder: Presenter.ViewHolder,
        @DrawableRes imageId: Int?,
        name: String,
        @Px topOffset: Int
    ) {
        val view = viewHolder.view
        // Only top padding is kept; the default topOffset of 0 adds no gap, and any layout padding
        // on other sides becomes 0.
        view.setPadding(0, topOffset, 0,  0)
        val icon: ImageView? = view.findViewById(R.id.headerIcon)

        // A null id sets no drawable, leaving whatever the view held, which is nothing after
        // onUnbindViewHolder.
        imageId?.let {
            icon?.setImageDrawable(ContextCompat.getDrawable(view.context, it))
        }

        if (!showIcons) {
            /** Icons are disabled: keep their space but hide them. */
            icon?.visibility = View.INVISIBLE

        } else {
            // Example: showIcons true with imageId null gives GONE, collapsing the icon slot; a
            // non-null id gives VISIBLE.
            imageId?.let {
                icon?.visibility = View.VISIBLE
            } ?: kotlin.run {
                icon?.visibility = View.GONE
            }
        }

        val label = view.findViewById<View>(R.id.headerLabel) as TextView
        label.text = name
        // Subclasses such as AccountHeaderPresenter replace this size after calling super.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.resources
            .getDimension(R.dimen.header_item_text_size))

    }

    private fun onFocusChange(
        view: View,
        hasFocus: Boolean
    ) {
        isFocused = hasFocus
        val label: TextView? = view.findViewById(R.id.headerLabel)
        val icon: ImageView? = view.findViewById(R.id.headerIcon)

        val textColor = if (hasFocus) {
            ContextCompat.getColor(view.context, R.color.white)
        } else {
            ContextCompat.getColor(view.context, R.color.menu_icon_inactive)
        }
        label?.setTextColor(textColor)

        val iconColor = if (hasFocus) {
            ContextCompat.getColor(view.context, R.color.main_app_color)
        } else {
            ContextCompat.getColor(view.context, R.color.menu_icon_inactive)
        }
        icon?.imageTintList = ColorStateList.valueOf(iconColor)
    }

    /**
     * Used when headers are shown: focused gives menu_icon_inactive, otherwise menu_icon_fade_out,
     * on both icon and label.
     */
    private fun applyInactiveIcons() {
        iconView?.context?.let { context ->
            val iconColor = if (isFocused) {
                ContextCompat.getColor(context, R.color.menu_icon_inactive)
            } else {
                ContextCompat.getColor(context, R.color.menu_icon_fade_out)
            }
            iconView?.imageTintList = ColorStateList.valueOf(iconColor)
            headerLabel?.setTextColor(iconColor)
        }
    }

    /**
     * Used when headers are hidden: focused gives a main_app_color icon and white label, otherwise
     * both menu_icon_inactive, matching onFocusChange.
     */
    private fun applyActiveIcons() {
        iconView?.let { icon ->
            val context = icon.context
            val iconColor = if (isFocused) {
                ContextCompat.getColor(context, R.color.main_app_color)
            } else {
                ContextCompat.getColor(context, R.color.menu_icon_inactive)
            }
            iconView?.imageTintList = ColorStateList.valueOf(iconColor)

            val textColor = if (isFocused) {
                ContextCompat.getColor(context, R.color.white)
            } else {
                ContextCompat.getColor(context, R.color.menu_icon_inactive)
            }
            headerLabel?.setTextColor(textColor)
        }
    }

    fun onMainMenuHeadersTransition(start: Boolean, withHeaders: Boolean) {
        // Only the start of a transition recolors; the end call does nothing.
        if (start) {
            if (withHeaders) {
                applyInactiveIcons()
            } else {
                applyActiveIcons()
            }
        }
    }

    /**
     * After this, the transition methods and indicateSelection do nothing until onCreateViewHolder
     * caches new views.
     */
    fun onFragmentDestroy() {
        iconView = null
        headerLabel = null
    }

}
