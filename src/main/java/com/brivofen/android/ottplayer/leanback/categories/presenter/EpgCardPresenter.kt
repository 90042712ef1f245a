/*
 * Shows EPG entries as focusable EpgCardView cards in one of two modes, categories or mini EPG,
 * which set the card size and the row background. Each card ties its selection to focus. When
 * selected, a card records itself as selectedEpg and lets its title scroll horizontally after a
 * delay. Binding updates the card from an EPG item, and unbinding deselects and clears it. Holding
 * the center key closes the menu through closeListener and starts ChannelsMenuActivity with the
 * card's title.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity

class EpgCardPresenter (
    private val type: String,
    private var context: Context
) : Presenter() {
    /**
     * Dimensions are read once at construction, and the layoutParams getter picks a pair by type.
     */
    private val typeCategoriesWidth: Int = context.resources.getDimensionPixelSize(R.dimen.type_categories_width)
    private val typeCategoriesHeight: Int = context.resources.getDimensionPixelSize(R.dimen.type_categories_height)
    private val typeMiniEpgWidth: Int = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_width)
    private val typeMiniEpgHeight: Int = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_height)
    /**
     * The card that most recently became selected; it is set in beginScrolling and read by
     * clearTitleScrollingCallback.
     */
    var selectedEpg: EpgCardView? = null
    /**
     * Optional; when it is null, the long press still opens the channels menu without closing
     * anything first.
     */
    var closeListener: ICloseMenu? = null

    /**
     * Mirrors focus into the selected state, which triggers the overridden setSelected on the
     * card.
     */
    private val onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        view.isSelected = hasFocus
    }

    interface ICloseMenu {
        fun closeMenu()
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        // Styles the parent once per created holder, not on each bind.
        setBackground(parent)

        val epg = object : EpgCardView(context) {
            // Each selection change refreshes the background and restarts the title scroll timing.
            override fun setSelected(selected: Boolean) {
                setSelectedBackground(selected)
                super.setSelected(selected)
                beginScrolling(this)
            }
        }.apply {
            setBackgroundColor(ContextCompat.getColor(this@EpgCardPresenter.context, R.color.transparent))

            // Repeat count of the previous key event on this card, so a value above zero means the
            // key is being held.
            var repeatCount = 0
            // A long press on the center key opens the channels menu for this title
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == 23 && repeatCount > 0) {
                    updateSearchIconVisibility(true)
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Resets the count before launching, so the next press starts counting
                        // from zero.
                        repeatCount = 0
                        updateSearchIconVisibility(false)
                        closeListener?.closeMenu()
                        val epgTitle = getTitleView()?.text.toString()
                        val intent = Intent(this@EpgCardPresenter.context, ChannelsMenuActivity::class.java)
                        intent.putExtra(EPG_TITLE, epgTitle)
                        intent.putExtra("channels_menu_state", 2)
                        ContextCompat.startActivity(this@EpgCardPresenter.context, intent, null)
                        // Consumes the up event so it is not also handled as a normal click.
                        return@setOnKeyListener true
                    }
                }
                // In all other cases, stores the count and lets the event propagate.
                repeatCount = event.repeatCount
                false
            }

            rootView?.layoutParams = this@EpgCardPresenter.layoutParams

            isFocusable = true
            isFocusableInTouchMode = true
            // Starts with the unselected background until focus arrives.
            setSelectedBackground(false)
            onFocusChangeListener = this@EpgCardPresenter.onFocusChangeListener
        }

        return ViewHolder(epg)
    }

    private fun beginScrolling(epg: EpgCardView) {
        // Stops any scrolling at once; only a selected card schedules it again after
        // DELAY_SCROLLING milliseconds.
        epg.getTitleView()?.apply {
            setHorizontallyScrolling(false)
        }
        if (epg.isSelected) {
            selectedEpg = epg
            epg.getTitleView()?.apply {
                postDelayed({
                    setHorizontallyScrolling(true)
                }, DELAY_SCROLLING)
            }
        }
    }

    fun clearTitleScrollingCallback() {
        selectedEpg?.getTitleView()?.apply {
            removeCallbacks {
                setHorizontallyScrolling(false)
            }
        }
    }

    private fun setBackground(parent: ViewGroup?) {
        // Only the mini EPG type gets a drawable background; any other type gets a transparent
        // one.
        if (type == TYPE_MINI_EPG) {
            parent?.background = ContextCompat.getDrawable(context, R.drawable.mini_epg_epgs_row_background)
        } else {
            parent?.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }
    }

    /**
     * Rebuilt on every access; the categories type gets the categories size, and any other type
     * gets the mini EPG size.
     */
    private val layoutParams: BaseCardView.LayoutParams get() =
        if (type == TYPE_CATEGORIES) {
            BaseCardView.LayoutParams(typeCategoriesWidth, typeCategoriesHeight)
        } else {
            BaseCardView.LayoutParams(typeMiniEpgWidth, typeMiniEpgHeight)
        }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Expects an EPG item and an EpgCardView holder; the flag tells the card whether it is in
        // categories mode.
        val epg = item as EPG
        val view = viewHolder?.view as EpgCardView
        view.update(epg, type == TYPE_CATEGORIES)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val view = viewHolder?.view
        if (view is EpgCardView) {
            view.apply {
                // Deselects first, so the overridden setSelected resets the background and
                // scrolling before the card is cleared for reuse.
                isSelected = false
                clear()
            }
        }
    }
}
