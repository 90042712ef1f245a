/*
 * Holds the views of one channel row (number, name, logo and radio button) and forwards a click to
 * the given listener, passing this holder.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bulsat.android.bbox.R

class ChannelPickerViewHolder(
    view: View,
    private val listener: com.brivofen.android.ottplayer.leanback.launcher.settings.preference.OnItemClickListener
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    val channelNumber: TextView = view.findViewById(R.id.tv_channel_number)
    val channelName: TextView = view.findViewById(com.brivofen.android.ottplayer.R.id.tv_channel_name)
    val channelLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
    val widget: RadioButton = view.findViewById(com.brivofen.android.ottplayer.R.id.button)

    init {
        // Only the container view gets the click listener, not the root view or the radio button.
        view.findViewById<View>(com.brivofen.android.ottplayer.R.id.container).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        listener.onItemClick(this)
    }
}
