/*
 * Card for one channel in the settings grids; it shows the logo, the name and one slot holding
 * either a number or a state icon. isEnabledCard and focus together pick one of four backgrounds,
 * applied to the icon and number views. setChannelVisibility stores the inverse of its flag, so a
 * hidden channel counts as enabled, while setChannelLockedState stores its flag directly. Focus
 * changes recolour the card and forward to ViewFocusAnimator; selection separately recolours the
 * main background.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

/**
 * Card view for each channel in the channel setting activity, holds
 * the logic regarding styling and content
 */
class ChannelSettingsCardView(context: Context) : BaseCardView(context) {
    /**
     * Starts false, so a card uses the non-enabled colours until the visibility or locked setter
     * runs.
     */
    var isEnabledCard: Boolean = false
    /**
     * The animator is driven by hand from handleFocusChange; it is not registered as a listener
     * here.
     */
    val focusListener: ViewFocusAnimator

    init {
        focusListener = ViewFocusAnimator(this)
        cardType = CARD_TYPE_MAIN_ONLY
        isFocusable = true
        isFocusableInTouchMode = true
        // Inflating with this card as the root attaches the children, which every later
        // findViewById in this class relies on.
        LayoutInflater.from(getContext()).inflate(R.layout.channel_settings_card_view, this)
    }

    fun setChannelLogo(logo: Images?) {
        ThumbnailLoadingHelper.loadCenterLogo(findViewById(R.id.mainImageChannelSettings), logo)
    }

    fun setChannelName(name: String?) {
        val channelName = findViewById<TextView>(R.id.channelSettingsName)
        channelName.text = name
    }

    /**
     * The number and the icon share one slot; this shows the number and hides the icon, and
     * setChannelImage does the reverse.
     */
    fun setChannelNumber(number: String?) {
        findViewById<TextView>(R.id.channelSettingsNumber).visibility = VISIBLE
        findViewById<TextView>(R.id.channelSettingsNumber).text = number
        findViewById<ImageView>(R.id.channelSettingsImage).visibility = GONE
    }

    /**
     * For example, isVisible=true sets isEnabledCard to false and shows hide_channel_off.
     */
    fun setChannelVisibility(isVisible: Boolean) {
        isEnabledCard = !isVisible
        setChannelImage(if (isVisible) R.drawable.hide_channel_off else R.drawable.hide_channel_on)
        // Using the current isFocused keeps the colour right when the state changes while the card
        // has focus.
        updateCardBackgroundColor(isFocused)
    }

    fun setChannelLockedState(isLocked: Boolean) {
        isEnabledCard = isLocked
        setChannelImage(if (isLocked) R.drawable.lock_icon_on else R.drawable.lock_icon_off)
        updateCardBackgroundColor(isFocused)
    }

    private fun setChannelImage(drawableId: Int) {
        findViewById<TextView>(R.id.channelSettingsNumber).visibility = GONE
        findViewById<ImageView>(R.id.channelSettingsImage).visibility = VISIBLE
        val image = findViewById<ImageView>(R.id.channelSettingsImage)
        image.setImageDrawable(ContextCompat.getDrawable(context, drawableId))
    }

    /**
     * Updates the cards color based on the current visibility and focused state
     *
     * @param isFocused
     */
    private fun updateCardBackgroundColor(isFocused: Boolean) {
        // Covers all four combinations; for example, an enabled card without focus gets
        // not_selected_card_color_settings_enabled.
        val backgroundColor = when {
            isEnabledCard && isFocused   -> R.color.selected_card_color_settings_enabled
            isEnabledCard && !isFocused  -> R.color.not_selected_card_color_settings_enabled
            !isEnabledCard && isFocused  -> R.color.selected_card_color_settings
            else                         -> R.color.not_selected_card_color_settings
        }

        // Both the icon and the number get the background, so whichever one is visible shows the
        // colour.
        findViewById<ImageView>(R.id.channelSettingsImage).background =
                ContextCompat.getDrawable(context, backgroundColor)
        findViewById<TextView>(R.id.channelSettingsNumber).background =
                ContextCompat.getDrawable(context, backgroundColor)
    }

    /**
     * Changes the view based on focus
     *
     * @param gainFocus
     * @param direction
     * @param previouslyFocusedRect
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // The gainFocus argument is used rather than isFocused, so the colour follows the focus
        // change being reported.
        handleFocusChange(gainFocus)
    }

    private fun handleFocusChange(gainFocus: Boolean) {
        updateCardBackgroundColor(gainFocus)
        focusListener.onFocusChange(this, gainFocus)
    }

    /**
     * Change the background color of the card on selection
     *
     * @param selected
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selection only recolours mainChannelBackground, while focus recolours the icon and
        // number backgrounds.
        val color = if (selected) R.color.channel_settings_card_background_selected
                    else R.color.channel_settings_card_background
        findViewById<LinearLayout>(R.id.mainChannelBackground).setBackgroundColor(
                ContextCompat.getColor(context, color)
        )
    }

    /**
     * Change the visibility of the borders on selection
     */
    private fun changeBorders(visible: Boolean) {
        // Only the left, right and top borders are switched.
        val borders = if (visible) VISIBLE else GONE

        val leftBorder = findViewById<View>(R.id.leftBorderSettingsCard)
        leftBorder.visibility = borders

        val rightBorder = findViewById<View>(R.id.rightBorderSettingsCard)
        rightBorder.visibility = borders

        val topBorder = findViewById<View>(R.id.topBorderSettingsCard)
        topBorder.visibility = borders
    }
}
