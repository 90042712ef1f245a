/*
 * Turns AppEntry items into card views for a leanback row.
 */
package com.brivofen.android.ottplayer.leanback.launcher.installedapps

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class AppRowPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_app, parent, false)
        return AppViewHolder(view).apply {
            // The focus listener that shows the selection background is installed here, once per
            // created holder.
            onCreate()
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Other holder types are ignored.
        val appViewHolder = viewHolder as? AppViewHolder ?: return
        val appEntry = item as? AppEntry
        // A non-AppEntry item leaves the holder's previous image in place.
        appEntry?.icon?.let { appViewHolder.setImageDrawable(it) }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val appViewHolder = viewHolder as? AppViewHolder
        // Clearing the image stops a recycled card from showing the last app's drawable.
        appViewHolder?.setImageDrawable(null)
    }
}
