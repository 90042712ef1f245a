/*
 * Shows VOD playback in the activity_vod layout and exposes the EPG item passed in the launching
 * intent. On construction it may override display density, then replaces the leanback transport
 * controls row with a custom layout by wrapping the activity's layout inflater. getSystemService
 * hands out that same wrapper once getLayoutInflater has created it, so views inflated through the
 * service also get the substitution.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.base.BaseApplication

const val KEY_CONTENT_EPG = "key-content-epg"
class VodActivity : FragmentActivity(){

    //
    // Forces a density of 320 dpi on 1920x1080 displays that report another density.
    //
    init {
        val windowManager = BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        if (displayMetrics.widthPixels==1920 && displayMetrics.heightPixels==1080 && displayMetrics.densityDpi != 320) {
            // applyOverrideConfiguration may be called only once and before resources are first
            // read, which is why this runs in the initializer.
            val finalConfig = Configuration()

            with (finalConfig) {

                setToDefaults()
                val targetConfig = Configuration()
                with (targetConfig) {
                    densityDpi = 320
                }
                // updateFrom copies only the fields set on targetConfig, so only densityDpi
                // changes on top of the defaults.
                updateFrom(targetConfig)
                applyOverrideConfiguration(finalConfig)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)
    }

    // backing field
    private var _layoutInflater: LayoutInflater? = null

    override fun getLayoutInflater(): LayoutInflater {
        // The wrapper is created once and cached, so later calls return the same instance.
        return _layoutInflater ?: VodActivityLayoutInflater(super.getLayoutInflater()).also {
            _layoutInflater = it
        }
    }
    private class VodActivityLayoutInflater (private val original: LayoutInflater) : LayoutInflater(original.context) {
        /**
         * Clones must also be wrappers, or inflaters derived for other contexts would lose the
         * layout substitution.
         */
        override fun cloneInContext(newContext: Context) =
                VodActivityLayoutInflater(original.cloneInContext(newContext))

        override fun inflate(resource: Int, root: ViewGroup?, attachToRoot: Boolean): View {
            val alternativeResource = when (resource) {
                R.layout.lb_playback_transport_controls_row -> R.layout.vod_playback_transport_controls_row
                else -> resource
            }
            return original.inflate(alternativeResource, root, attachToRoot)
        }
    }

    override fun getSystemService(name: String): Any? {
        return if (Context.LAYOUT_INFLATER_SERVICE == name) {
            // Until getLayoutInflater has run, the platform inflater is returned.
            _layoutInflater ?: super.getSystemService(name)
        } else {
            super.getSystemService(name)
        }
    }

    fun getEpgData(): EPGVOD? {
        // Returns null when the intent has no extras or nothing is stored under the key.
        return intent.extras?.getParcelable(KEY_CONTENT_EPG)
    }
}
