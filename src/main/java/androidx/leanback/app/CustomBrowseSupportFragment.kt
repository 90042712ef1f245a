/*
 * Makes showing or hiding the leanback headers also shift the view with id scale_frame.
 * showHeaders enables the headers, calls the private expandMainFragment by reflection, then sets
 * the margin, and setSelection reapplies it. Until onViewCreated has found that view, the margin
 * change does nothing.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ScaleFrameLayout
import com.bulsat.android.bbox.R

open class CustomBrowseSupportFragment : BrowseSupportFragment() {
    private var mScaleFrameLayout: ScaleFrameLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mScaleFrameLayout = view.findViewById(R.id.scale_frame)
    }

    override fun showHeaders(show: Boolean) {
        mHeadersSupportFragment.setHeadersEnabled(show)
        // Any reflection failure is only printed and skips the margin change, even though the
        // headers were already toggled above.
        try {
            // expandMainFragment is private in BrowseSupportFragment
            val method = BrowseSupportFragment::class.java.getDeclaredMethod(
                "expandMainFragment", java.lang.Boolean.TYPE
            )
            method.setAccessible(true)
            method.invoke(this, !show)

            overrideMarginStart(!show)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setSelection(position: Int, smooth: Boolean) {
        super.setSelection(position, smooth)
        // The fragment counts as expanded when headers are unavailable or hidden, so the margin
        // follows the header state.
        overrideMarginStart(!mCanShowHeaders || !mShowingHeaders)
    }

    private fun overrideMarginStart(expand : Boolean){
        mScaleFrameLayout?.let { parentView ->
            val layoutParams = parentView.layoutParams
            if (layoutParams !is ViewGroup.MarginLayoutParams) {
                return
            }
            val startMargin = if (expand) getOpenMargin() else getClosedMargin()
            // When expanded, this value becomes the right padding below; otherwise that padding is
            // zero.
            val startPadding = if (expand) startMargin else 0
            layoutParams.marginStart = startMargin
            // Reassigning the params requests a layout, so the new margin takes effect.
            parentView.layoutParams = layoutParams
            parentView.setPadding(parentView.paddingLeft, parentView.paddingTop, startPadding, parentView.paddingBottom)
        }
    }

    protected open fun getOpenMargin() : Int{
        return context?.resources?.getDimension(R.dimen.channel_list_background_offset)?.toInt() ?: 0
    }

    protected open fun getClosedMargin() : Int{
        return context?.let { context ->
            val array = context.obtainStyledAttributes(com.brivofen.android.ottplayer.R.styleable.LeanbackTheme)
            // Reads index 6 of the LeanbackTheme array and falls back to
            // lb_browse_rows_margin_start in pixels. The array is recycled before returning, and
            // the result is 0 when there is no context.
            val closedMargin = array.getDimension(
                6,
                context.resources
                    .getDimensionPixelSize(R.dimen.lb_browse_rows_margin_start).toFloat()
            ).toInt()
            array.recycle()
            closedMargin
        } ?: 0
    }
}
