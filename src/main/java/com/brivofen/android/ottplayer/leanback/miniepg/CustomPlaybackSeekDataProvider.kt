/*
 * Supplies the leanback seek bar with evenly spaced seek positions and loads thumbnail bitmaps for
 * them with Glide. The four-argument constructor builds the position array from interval and
 * duration and stores the context. getThumbnail loads the given URI and hands the bitmap, with its
 * index, to the leanback callback. With the no-argument constructor the lateinit fields stay
 * unassigned, and reading them throws.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackSeekDataProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R

/**
 * @file CustomPlaybackSeekDataProvider
 * @brief Class responsible for providing thumbnail images for seek bar
 */
class CustomPlaybackSeekDataProvider : PlaybackSeekDataProvider {

    private lateinit var mSeekPositions: LongArray

    private lateinit var mVideoUrl: String
    lateinit var mContext: Context

    constructor()

    constructor(mContext: Context, mVideoUrl: String, interval: Long, duration: Long) : this() {
        this.mContext = mContext
        this.mVideoUrl = mVideoUrl
        // For example, duration 10000 and interval 3000 give 10000/3000 = 3, plus 1 = 4 positions:
        // 0, 3000, 6000, 9000. An interval of 0 throws ArithmeticException.
        val numSeekDataItems = (duration / interval).toInt() + 1
        if (numSeekDataItems >= 0) {
            mSeekPositions = LongArray(numSeekDataItems)
            for (i in 0 until numSeekDataItems) {
                mSeekPositions[i] = i * interval
            }
        }
    }

    override fun getSeekPositions(): LongArray? {
        return mSeekPositions
    }

    /**
     * Not an override, because it takes an extra URI; index is passed back unchanged so the
     * callback can place the bitmap.
     */
    fun getThumbnail(index: Int, callback: PlaybackSeekDataProvider.ResultCallback?, thumbUri: String) {

        // Keeps the memory cache on and gives thumbnails immediate priority while scrubbing.
        val options = RequestOptions
                .skipMemoryCacheOf(false)
                .priority(Priority.IMMEDIATE)
                .error(R.drawable.no_info_thumbnail)

        Glide.with(mContext)
                .asBitmap()
                .load(thumbUri)
                .apply(options)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback?.onThumbnailLoaded(resource, index)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // When Glide clears the target, the no-info thumbnail is decoded and
                        // reported for the same index.
                        val bitmap: Bitmap = BitmapFactory
                                .decodeResource(mContext.resources,
                                        R.drawable.no_info_thumbnail)
                        callback?.onThumbnailLoaded(bitmap, index)
                    }
                })
    }
}
