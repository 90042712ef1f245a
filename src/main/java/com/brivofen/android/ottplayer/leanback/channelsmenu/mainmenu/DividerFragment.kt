/*
 * Pages that can show the menu's divider implement setDividerVisibility, and the companion applies
 * or clears headers_background on a page view. From API 23 the drawable is set directly. On older
 * versions it is wrapped in an InsetDrawable sized from the view's width, so the companion also
 * acts as a layout listener that rebuilds it when the size changes. One companion instance is the
 * listener for every view it is attached to.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.brivofen.android.ottplayer.R

interface DividerFragment {
    fun setDividerVisibility(visible: Boolean)

    companion object : View.OnLayoutChangeListener {
        fun setBackground(value: Boolean, view: View?, context: Context?) {
            if (view == null) {
                return
            }

            context ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.background =
                    if (value) ContextCompat.getDrawable(context, R.drawable.headers_background)
                    else null
            } else {
                // Older versions need the inset background re-applied whenever the view is resized
                view.removeOnLayoutChangeListener(this)

                // The listener was removed just above, so repeated calls never register it twice,
                // and a hidden divider stops reacting to layout.
                if(!value) {
                    view.background = null
                } else {
                    // Before the first layout the size is zero, so the drawable is applied later
                    // by onLayoutChange instead.
                    if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                        setBackgroundWithInsetDrawable(view)
                    }

                    view.addOnLayoutChangeListener(this)
                }
            }
        }

        @Suppress("DEPRECATION")
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        private fun setBackgroundWithInsetDrawable(view: View) {
            val headerBackground = ContextCompat.getDrawable(view.context, R.drawable.headers_background)

            // The right inset leaves only a strip of main_menu_divider_width at the left edge. For
            // example, a 500 px view with a 4 px divider gets a 496 px right inset, so the
            // background covers x 0 to 4.
            val insetDrawable = InsetDrawable(headerBackground, 0, 0,
                view.width - view.resources.getDimensionPixelSize(R.dimen.main_menu_divider_width), 0)
            view.background = insetDrawable
            // A background that reports padding gives the view that padding, here including the
            // large right inset, so the padding is reset to zero.
            if (insetDrawable.getPadding(Rect())) {
                view.setPadding(0, 0, 0, 0)
            }
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            if (v == null) return

            // Only a change in width or height needs a new inset; both height terms use top minus
            // bottom, so the sign cancels.
            if (right - left != oldRight - oldLeft || top - bottom != oldTop - oldBottom) {
                setBackgroundWithInsetDrawable(v)
            }
        }
    }
}
