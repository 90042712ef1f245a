/*
 * Loads channel logos and video thumbnails into ImageViews with Glide, each with its own fallback
 * chain. Logo loads build a default URL from the image set's baseURL and retry with that URL when
 * the main logo fails. Thumbnail loads fall back from a stored thumb to a live thumbnail built
 * from the channel id and the server time. Fallback requests are posted to the main looper, and
 * when a Context is tied to an Activity, that Activity being destroyed stops the load.
 */
package com.brivofen.android.ottplayer.helper

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ChannelLogosUtil

object ThumbnailLoadingHelper {

    /**
     * A path relative to Images.baseURL, used as the retry URL after the centred logo fails to
     * load.
     */
    const val DEFAULT_CENTER_LOGO = "png/350w/white/test.png"
    const val DEFAULT_LEST_LOGO = "png/350w/left-white/test.png"


    /**
     * The regular and the big centred logo both fall back to the same DEFAULT_CENTER_LOGO path.
     * They differ only in the URL that ChannelLogosUtil extracts.
     */
    fun loadCenterLogo(imageView: ImageView, images: Images?) {
        val def = images?.baseURL + DEFAULT_CENTER_LOGO
        loadLogo(ChannelLogosUtil.extractWhiteLogo(images), def, imageView)
    }

    fun loadLeftLogo(imageView: ImageView, images: Images?) {
        val def = images?.baseURL + DEFAULT_LEST_LOGO
        loadLogo(ChannelLogosUtil.extractLeftWhiteLogo(images), def, imageView)
    }

    fun loadBigCenterLogo(imageView: ImageView, images: Images?) {
        val def = images?.baseURL + DEFAULT_CENTER_LOGO
        loadLogo(ChannelLogosUtil.extractBigWhiteLogo(images), def, imageView)
    }

    /**
     * Makes a cached, low-priority first attempt. If it fails, it makes a second attempt for
     * errorUrl that skips memory and disk caching and shows a transparent drawable if that also
     * fails.
     */
    private fun loadLogo(url: String?, errorUrl: String, imageView: ImageView) {
        val context = imageView.context
        val options = RequestOptions.skipMemoryCacheOf(false)
            .fitCenter()
            .priority(Priority.LOW)
        val optionsError = RequestOptions.skipMemoryCacheOf(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .fitCenter()
            .priority(Priority.LOW)
            .error(R.drawable.tv_icons_transparent_test)

        // Skip loading when there is no usable context or the activity is already destroyed.
        if (context == null || context.applicationContext == null || (context is Activity && context.isDestroyed)) {
            return
        }
        // Requests go through the application context, so Glide does not cancel them with an
        // Activity's lifecycle. The early return above covers only an Activity that is already
        // destroyed.
        Glide.with(context.applicationContext)
            .load(url)
            .apply(options)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The retry is posted to the main looper because Glide's into() must run on
                    // the main thread, while the failure callback may arrive elsewhere.
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        Glide.with(context.applicationContext).load(errorUrl).apply(optionsError).into(imageView)
                    }
                    // Returning false leaves Glide's own failure handling in place for the first
                    // request, and the posted retry then replaces it.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * The live thumbnail URL comes from the channel id plus the current server time in seconds, so
     * each call can point at a fresh frame. A caller's options replace the default completely,
     * including its error drawable.
     */
    fun loadLiveThumb(chanId: String?, targetImage: ImageView, options: RequestOptions? = null) {
        val optionsDef = RequestOptions.skipMemoryCacheOf(false).error(R.drawable.no_info_thumbnail)
        Glide
            .with(targetImage.context)
            .load(ChannelController.getThumbForLive(chanId, ServerTimeHelper.getCurrentTimeInSecconds()))
            .apply(options ?: optionsDef)
            .into(targetImage)
    }


    /**
     * Tries the stored thumb first. If that fails, it loads the live thumbnail for chanId with the
     * same options.
     */
    fun loadThumb(thumb: String?, chanId: String?, targetImage: ImageView, options: RequestOptions? = null) {
        val optionsDef = RequestOptions.skipMemoryCacheOf(false).error(R.drawable.no_info_thumbnail)
        Glide
            .with(targetImage.context)
            .load(thumb)
            .addListener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // The retry is dropped when the view belongs to a destroyed Activity,
                        // because Glide.with would refuse that context.
                        if ((targetImage.context as? Activity)?.isDestroyed == true) return@post
                        loadLiveThumb(chanId, targetImage, options)
                    }
                    // Returning true marks the failure as handled, so the target does not show the
                    // error drawable before the live thumbnail is tried.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .apply(options ?: optionsDef)
            .into(targetImage)
    }

    /**
     * Unlike the logo loads, this ties the request to the view's own context and lifecycle. If
     * options are passed, they replace the default entirely, so the error argument is then
     * ignored.
     */
    fun loadThumbnail(
        imageView: ImageView,
        url: String,
        @DrawableRes error: Int = R.drawable.card_next_thumbnail,
        options: RequestOptions? = null
    ) {
        val context = imageView.context

        Glide.with(context)
            .load(url)
            .apply(
                options ?: RequestOptions
                    .skipMemoryCacheOf(false)
                    .error(error)
            )
            .into(imageView)
    }
}
