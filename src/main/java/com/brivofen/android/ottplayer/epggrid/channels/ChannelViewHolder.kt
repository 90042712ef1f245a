/*
 * Binds one channel-column row by writing the channel number into a text view and passing the
 * channel's images to the thumbnail helper, which loads the centred logo.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

class ChannelViewHolder(view: View) : BaseViewHolder<ChannelGridModel>(view) {
    override fun onBind(model: ChannelGridModel) {
        with(itemView) {
            // A null channelNumber is shown as the text "null", because Kotlin's toString on a
            // nullable Int gives that.
            findViewById<TextView>(R.id.channelNumberTextView).text = model.channelNumber.toString()

            ThumbnailLoadingHelper.loadCenterLogo(findViewById<ImageView>(R.id.channelLogoImageView), model.channel.images)
        }
    }
}
