/*
 * Inflates view_subscription_needed into itself, sets the locked-channel background and keeps the
 * logo view; updateChannelLogo hands the channel's images to ThumbnailLoadingHelper for that view.
 * @JvmOverloads gives the one- and two-argument constructors that code and layout inflation use.
 */
package com.brivofen.android.ottplayer.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

/**
 * Full-screen notice over the live player for a paid channel that the user's subscription does not
 * include: the channel's logo and the paid-channel message.
 */
class CustomSubscriptionNeededView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private val channelLogo: ImageView

    init {
        // attachToRoot is true, so the layout's views become children of this RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.view_subscription_needed, this, true)
        setBackgroundResource(R.drawable.locked_channel_screen_background)
        channelLogo = findViewById(R.id.iv_subscription_channel_logo)
    }

    fun updateChannelLogo(images: Images?) {
        ThumbnailLoadingHelper.loadBigCenterLogo(channelLogo, images)
    }
}
