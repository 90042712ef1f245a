/*
 * Presents main settings entries as focusable image cards with the title below. Focus marks a card
 * selected, and the overridden setSelected recolors the info area, so focus, selection and color
 * stay linked. Unbinding clears the selection and so restores the unselected color. The card width
 * read from resources when a view is created is kept in width and reused as the image width when
 * binding.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class MainSettingsCardPresenter : Presenter() {

    /**
     * Stays 0 until onCreateViewHolder runs, and is also 0 when the parent or its context is null.
     */
    var width = 0

    private val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        v.isSelected = hasFocus
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val cardView = object : ImageCardView(parent?.context) {
            override fun setSelected(selected: Boolean) {
                // The color is updated before the superclass records the selection.
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }.apply {
            setCardType(BaseCardView.CARD_TYPE_INFO_UNDER)
            setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS)
            isFocusable = true
            isFocusableInTouchMode = true
            updateCardBackgroundColor(this, false)
            this@MainSettingsCardPresenter.width = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_width) ?: 0
            val height = parent?.context?.resources?.getDimensionPixelSize(R.dimen.settings_main_card_height) ?: 0
            rootView.layoutParams = RelativeLayout.LayoutParams(this@MainSettingsCardPresenter.width, height)
            onFocusChangeListener = this@MainSettingsCardPresenter.onFocusChangeListener
        }

        return ViewHolder(cardView)
    }

    private fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) R.color.selected_card_color_settings else R.color.not_selected_card_color_settings
        view.setInfoAreaBackgroundColor(ContextCompat.getColor(view.context, color))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Each bound item must be a MainSettingsHolder; any other type throws here.
        val itemData = item as MainSettingsHolder
        val cardView = viewHolder?.view as ImageCardView
        viewHolder.view?.context?.let { context ->
            val heightImage = cardView.context.resources.getDimensionPixelSize(R.dimen.settings_main_card_image_height)
            cardView.setMainImageDimensions(width, heightImage)
            // Swaps the entry's icon into the layer-list's icon layer and keeps the other layers.
            val drawable = ContextCompat.getDrawable(context, R.drawable.settings_image_layer_list) as LayerDrawable
            drawable.setDrawableByLayerId(R.id.layer_list_settings_icon, ContextCompat.getDrawable(context, itemData.iconId))
            cardView.setMainImage(drawable)
            cardView.setTitleText(itemData.title)
        }


    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // Through the overridden setSelected this also resets the background color, so a reused
        // card is not shown highlighted.
        viewHolder?.view?.isSelected = false
    }
}
