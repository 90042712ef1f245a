/*
 * Supplies Leanback seek positions and preview thumbnails for a VOD stream. The constructor builds
 * a fixed grid of positions, one every interval seconds, stored in milliseconds. getThumbnail
 * turns an index back into seconds, loads the matching image with Glide using a bearer-token
 * header, and reports the bitmap, or null when the load is cleared, to Leanback's callback.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackSeekDataProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.managers.AuthenticationManager

import java.util.concurrent.TimeUnit

class VodPlaybackSeekDataProviderImpl(
    private val vodPlaybackFragment: VodPlaybackFragment,
    private val baseUrl: String,
    interval: Long,
    duration: Long
) : PlaybackSeekDataProvider() {

    /**
     * The size is duration / interval rounded down. For example, duration 95 and interval 10 give
     * 9 entries: 0, 10000 … 80000 ms. A duration shorter than the interval gives an empty array.
     */
    private val positions: LongArray = LongArray((duration / interval).toInt()).also {
        it.forEachIndexed { index, i ->
            it[index] = TimeUnit.MILLISECONDS.convert((index * interval), TimeUnit.SECONDS)
        }
    }

    /**
     * Returning null for an empty grid tells Leanback there are no seek positions.
     */
    override fun getSeekPositions(): LongArray? =
        if (positions.isEmpty()) null else positions

    override fun getThumbnail(index: Int, callback: ResultCallback?) {
        if (callback == null) return

        val options = RequestOptions
            .skipMemoryCacheOf(false)
            .priority(Priority.IMMEDIATE)
            .error(R.drawable.no_info_thumbnail)

        // Converts the position back to whole seconds, for example 80000 ms to 80.0.
        val f = TimeUnit.SECONDS.convert(positions[index], TimeUnit.MILLISECONDS).toFloat()
        // The token is read on every request.
        val str = "Bearer ${AuthenticationManager.getInstance().loginData.accessToken}"
        // Thumbnail file name is the position in seconds divided by 8, zero-padded to five digits
        val url = GlideUrl(
            "$baseUrl/${String.format("%05d", kotlin.math.floor(f / 8).toLong())}",
            LazyHeaders.Builder().addHeader("Authorization", str).build()
        )
        // The Glide request is tied to the fragment's lifecycle. A cleared load reports null for
        // that index.
        Glide.with(vodPlaybackFragment).asBitmap().apply(options).load(url)
            .into(object : CustomTarget<Bitmap>() {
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
