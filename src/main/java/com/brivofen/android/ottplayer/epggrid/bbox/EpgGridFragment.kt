/*
 * Grid subclass that supplies its own Context. getContext builds, once per attachment, a wrapper
 * with the BBox leanback theme, and on a 1920x1080 display whose density is not 240 dpi it adds a
 * density override. The base class reads resources such as the half-hour column width through
 * context, so the grid's pixel math uses these values. onCreateView inflates the layout with the
 * same context, and onDetach drops the cached wrapper so the next attachment builds one from the
 * new host.
 */
package com.brivofen.android.ottplayer.epggrid.bbox

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.brivofen.android.ottplayer.R

class EpgGridFragment : com.brivofen.android.ottplayer.epggrid.EpgGridFragment() {

    private var _context: Context? = null

    override fun getContext(): Context? {
        _context?.let {
            return it
        }

        // Returns null while the fragment is not attached.
        val context = super.getContext() ?: return null
        val themedContext = ContextThemeWrapper(context, R.style.Theme_BBox_EpgGridActivity_Leanback)
        val windowManager = themedContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

        windowManager?.let {
            val displayMetrics = DisplayMetrics()
            it.defaultDisplay.getRealMetrics(displayMetrics)

            // On 1920x1080 displays force a density of 240 dpi
            if (displayMetrics.widthPixels == 1920 && displayMetrics.heightPixels == 1080 && context.resources.configuration.densityDpi != 240) {
                val configToOverride = Configuration().apply { setToDefaults() }
                val configToApply = Configuration().apply { densityDpi = 240 }
                // Only densityDpi differs from the defaults, so the override changes density
                // alone.
                configToOverride.updateFrom(configToApply)
                themedContext.applyOverrideConfiguration(configToOverride)
            }
        }

        _context = themedContext
        return _context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate with the themed context returned by getContext()
        val inflaterForFragment = LayoutInflater.from(context)
        return super.onCreateView(
            inflaterForFragment, container, savedInstanceState
        )
    }

    override fun onDetach() {
        super.onDetach()
        _context = null
    }
}
