/*
 * Holds the number, name, logo and radio button views of one channel row in the reorder list. It
 * forwards two events from the row's container: clicks go to the OnItemClickListener and focus
 * gains go to the OnItemFocusReceiveListener, each passing this holder.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bulsat.android.bbox.R

class ReorderChannelViewHolder(
    view: View,
    private val focusListener: OnItemFocusReceiveListener,
    private val listener: OnItemClickListener
) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnFocusChangeListener {

    val channelNumber: TextView = view.findViewById(R.id.tv_channel_number)
    val channelName: TextView = view.findViewById(com.brivofen.android.ottplayer.R.id.tv_channel_name)
    val channelLogo: ImageView = view.findViewById(R.id.iv_channel_logo)
    val widget: RadioButton = view.findViewById(com.brivofen.android.ottplayer.R.id.button)

    init {
        view.findViewById<View>(com.brivofen.android.ottplayer.R.id.container).apply {
            setOnClickListener(this@ReorderChannelViewHolder)
            setOnFocusChangeListener(this@ReorderChannelViewHolder)
        }
    }

    override fun onClick(v: View) {
        listener.onItemClick(this)
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Focus loss is ignored, so each focus move reports only the row that receives focus.
        if (!hasFocus) return
        focusListener.onFocusReceive(this)
    }
}
