/*
 * Wraps a card view's icon image and its selection background, which is shown only while the card
 * has focus.
 */
package com.brivofen.android.ottplayer.leanback.launcher.installedapps

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class AppViewHolder(private val root: View) : Presenter.ViewHolder(root) {

    private val appIcon = root.findViewById<ImageView>(R.id.iv_app)
    private val background = root.findViewById<ImageView>(R.id.iv_selected_background)

    /**
     * Must be called once after construction; AppRowPresenter does this in onCreateViewHolder.
     */
    fun onCreate() {
        root.setOnFocusChangeListener { _, hasFocus ->
            background.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        appIcon.setImageDrawable(drawable)
    }
}
