/*
 * Base of the older menu's guided steps: a subclass passes its title string and icon drawable to
 * the constructor and adds its own actions. The guidance stylist swaps in the activity_subtitle
 * layout, onCreateView fills that layout's title and image once the super view exists, and
 * onProvideTheme gives every step the same theme.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import com.brivofen.android.ottplayer.R

/**
 * A settings step of the older menu: the activity_subtitle guidance with the step's title and
 * icon on the left, its actions on the right, in the unlock step's theme.
 */
abstract class SubtitledGuidedStepFragment(
    @StringRes private val titleId: Int,
    @DrawableRes private val imageId: Int
) : GuidedStepSupportFragment() {

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return R.layout.activity_subtitle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        // The layout from onProvideLayoutId must hold subtitle_title and subtitle_image, as both
        // lookups are used without a null check.
        view.findViewById<TextView>(R.id.subtitle_title).text = getString(titleId)
        // Without a context the image gets a null drawable.
        view.findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(context?.let { ContextCompat.getDrawable(it, imageId) })
        return view
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }
}
