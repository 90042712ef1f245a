/*
 * Extension helpers for views: visibility toggles, tinting, Glide image loading, an animated
 * visibility change, and a walk up the context chain to the hosting Activity. Each acts only on
 * its receiver and keeps no state.
 */
@file:JvmName("ViewExtensionsKt")

package com.brivofen.android.ottplayer.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R

/**
 * GONE frees the view's layout space, unlike INVISIBLE in visibleOrInvisible.
 */
fun View.showOrHide(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun View.visibleOrInvisible(visibility: Boolean) {
    this.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * color is a resource ID, resolved through the view's context into a single-color tint for all
 * states.
 */
fun ImageView.setTint(@ColorRes color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(
        ContextCompat.getColor(
            context,
            color
        )
    ))
}

/**
 * Null or empty text hides the view without changing its current text.
 */
fun TextView.setTextOrHide(text: String?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        setText(text)
        visibility = View.VISIBLE
    }
}

/**
 * The four loadImage overloads differ in Glide scope, a Context or a FragmentActivity whose
 * lifecycle the request follows, and in source, a URL string or a drawable resource; each shows
 * the placeholder while loading, defaultId on error, and skips the memory cache so every load goes
 * to the disk cache or the source.
 */
fun ImageView.loadImage(context: Context, defaultId: Int, imageUrl: String?) = Glide.with(context)
    .load(imageUrl)
    .apply(
        RequestOptions
            .errorOf(defaultId)
            .placeholder(R.drawable.bbox_thumbnail_placeholder)
            .priority(Priority.LOW)
            .skipMemoryCache(true)
    )
    .into(this)

fun ImageView.loadImage(activity: FragmentActivity, defaultId: Int, imageUrl: String?) =
    Glide.with(activity)
        .load(imageUrl)
        .apply(
            RequestOptions
                .errorOf(defaultId)
                .placeholder(R.drawable.bbox_thumbnail_placeholder)
                .priority(Priority.LOW)
                .skipMemoryCache(true)
        )
        .into(this)

fun ImageView.loadImage(activity: FragmentActivity, defaultId: Int, @DrawableRes imageRes: Int) =
    Glide.with(activity)
        .load(imageRes)
        .apply(
            RequestOptions
                .errorOf(defaultId)
                .placeholder(R.drawable.bbox_thumbnail_placeholder)
                .priority(Priority.LOW)
                .skipMemoryCache(true)
        )
        .into(this)

fun ImageView.loadImage(context: Context, defaultId: Int, @DrawableRes imageRes: Int) =
    Glide.with(context)
        .load(imageRes)
        .apply(
            RequestOptions
                .errorOf(defaultId)
                .placeholder(R.drawable.bbox_thumbnail_placeholder)
                .priority(Priority.LOW)
                .skipMemoryCache(true)
        )
        .into(this)

/**
 * 0 means no resource, since valid resource IDs are never 0.
 */
fun ImageView.setImageResOrHide(imageResId: Int) {
    if (imageResId != 0) {
        setImageResource(imageResId)
        visibility = View.VISIBLE
    } else visibility = View.GONE
}

/**
 * resId must inflate to a ValueAnimator producing Float values, which become the alpha. A change
 * to VISIBLE is applied at start so a fade-in is seen; any other value is applied at end so a
 * fade-out plays first. The final alpha stays on the view.
 */
fun View.setVisibilityAnimated(visibilityUpdate: Int, resId: Int) {
    val animator = AnimatorInflater.loadAnimator(context, resId) as ValueAnimator
    animator.addUpdateListener {
        alpha = it.animatedValue as Float
    }
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            if (this@setVisibilityAnimated.visibility != visibilityUpdate && visibilityUpdate == View.VISIBLE) {
                this@setVisibilityAnimated.visibility = visibilityUpdate
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            this@setVisibilityAnimated.visibility = visibilityUpdate
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    })
    animator.start()
}

fun View.findActivity(): Activity? {
    var context: Context? = context
    var activity: Activity? = null
    while (activity == null && context != null) {
        // Activity is itself a ContextThemeWrapper, so it must be tested first or the loop would
        // unwrap past it.
        if (context is Activity) {
            activity = context
        } else if (context is ContextThemeWrapper) {
            context = (context as ContextThemeWrapper).baseContext
        } else {
            // Any other context, such as an application context, ends the walk with null.
            context = null
        }
    }
    return activity
}
