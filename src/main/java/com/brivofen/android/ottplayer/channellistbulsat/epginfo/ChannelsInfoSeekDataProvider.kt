/*
 * Supplies the Leanback seek bar with evenly spaced seek positions and a thumbnail for each one.
 * The positions are built once, when the object is created. getThumbnail turns a position into a
 * timestamp offset from startTime and requests the image from baseUrl through Glide, sending the
 * current access token as a Bearer header. Glide's target then reports the bitmap, or null when
 * the load is cleared, back through the Leanback callback for the same index.
 */
package com.brivofen.android.ottplayer.channellistbulsat.epginfo

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.widget.PlaybackSeekDataProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import java.util.concurrent.TimeUnit

/**
 * Seconds added to every thumbnail timestamp after the seek offset.
 */
private const val THUMBNAIL_TIMESTAMP_SEEK_POSITION_OFFSET = 5

/**
 * Private, so callers must use one of the two public constructors, and both of them assign
 * requestManager.
 */
class ChannelsInfoSeekDataProvider private constructor(
    private val baseUrl: String,
    businessIdInterval: Long,
    durationInSeconds: Long,
    private val startTime: Long
): PlaybackSeekDataProvider() {

    constructor(fragment: Fragment, baseUrl: String, businessIdInterval: Long, durationInSeconds: Long, startTime: Long): this(
        baseUrl,
        businessIdInterval,
        durationInSeconds,
        startTime) {
        requestManager = Glide.with(fragment)
    }

    constructor(view: View, baseUrl: String, businessIdInterval: Long, durationInSeconds: Long, startTime: Long): this(
        baseUrl,
        businessIdInterval,
        durationInSeconds,
        startTime) {
        requestManager = Glide.with(view)
    }

    /**
     * Set in each secondary constructor body, which runs after the property initializers below.
     */
    private lateinit var requestManager: RequestManager

    /**
     * Count is durationInSeconds / (1000 * businessIdInterval), using integer division; entry i is
     * i * businessIdInterval seconds in milliseconds. Example: 3600000 and 10 give 360 entries,
     * and entry 3 is 30000.
     */
    private val positions: LongArray = LongArray((durationInSeconds / (1000 * businessIdInterval)).toInt()) {
        TimeUnit.MILLISECONDS.convert(it * businessIdInterval, TimeUnit.SECONDS)
    }

    /**
     * Null when not even one whole interval fits, so no seek positions are offered.
     */
    override fun getSeekPositions() = if (positions.isEmpty()) {
        null
    } else {
        positions
    }

    override fun getThumbnail(index: Int, callback: ResultCallback?) {

        // Without a callback, no request is made.
        callback ?: return

        val options = RequestOptions
            .skipMemoryCacheOf(false)
            .priority(Priority.IMMEDIATE)
            .error(R.drawable.no_info_thumbnail)

        // The token is read on every call, so each request carries the login data current at that
        // moment.
        val authToken = AuthenticationManager.getInstance().getLoginData().accessToken
        val headers = LazyHeaders.Builder()
            .addHeader("Authorization", "Bearer $authToken")
            .build()
        // Example: startTime 1000, entry 30000 ms gives 1000 + 30 + 5 = 1035, and the URL becomes
        // "$baseUrl/1035".
        val imagePath = startTime + (positions[index] / 1000) + THUMBNAIL_TIMESTAMP_SEEK_POSITION_OFFSET
        val imageUrl = GlideUrl("$baseUrl/$imagePath", headers)

        requestManager.run {
            asBitmap()
            .apply(options)
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    // A cleared load reports null for this index.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        callback.onThumbnailLoaded(null, index)
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        callback.onThumbnailLoaded(resource, index)
                    }
                })
        }
    }
}
