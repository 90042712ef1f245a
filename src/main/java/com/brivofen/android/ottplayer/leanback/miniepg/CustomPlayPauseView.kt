/*
 * Inflates the play layout into a frame that starts hidden and, on each show call, displays the
 * pause or play drawable with a grow-and-fade animation. Both public methods run the same two
 * steps in order: first reset the image to a small, opaque start state, then animate it to full
 * size and faint alpha. When the animation ends, the whole frame is hidden again.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import com.brivofen.android.ottplayer.R

import kotlinx.android.synthetic.main.item_play.view.playImageView

/**
 * @file CustomPlayPauseView
 * @brief A view that shows the play/pause icon when playback begins or is paused.
 */
class CustomPlayPauseView(context: Context) : FrameLayout(context) {

    private val playDrawable: Drawable?
    private val pauseDrawable: Drawable?

    init {
        LayoutInflater.from(context).inflate(R.layout.item_play, this, true)
        pauseDrawable = context.getDrawable(R.drawable.pause_big)
        playDrawable = context.getDrawable(R.drawable.play_big)
        // Stays hidden until one of the show methods makes it visible.
        visibility = View.GONE
    }

    fun showPauseAnimation() {
        prepareForAnimation(pauseDrawable)
        animateShow()
    }

    fun showPlayAnimation() {
        prepareForAnimation(playDrawable)
        animateShow()
    }

    /**
     * The reset is needed because the previous run leaves the image at full scale and 0.2 alpha,
     * so a new animation would otherwise start from its end state.
     */
    private fun prepareForAnimation(drawable: Drawable?) {
        visibility = View.VISIBLE
        playImageView.scaleX = SCALE_X_START
        playImageView.scaleY = SCALE_Y_START
        playImageView.setImageDrawable(drawable)
        playImageView.alpha = ALPHA_START
    }

    private fun animateShow() {
        ViewCompat.animate(playImageView)
                .scaleX(SCALE_X_END)
                .scaleY(SCALE_Y_END)
                .alpha(ALPHA_END)
                .withEndAction {
                    // Hides the frame after the fade so the icon does not remain on screen at 20%
                    // opacity.
                    visibility = View.GONE
                }
                .setDuration(ANIMATION_DURATION)
    }

    /**
     * The image grows from 10% to 100% scale while fading from opaque to 20% alpha, over 500 ms.
     */
    companion object {
        const val ALPHA_END = 0.2f
        const val ALPHA_START = 1.0f
        const val ANIMATION_DURATION = 500L
        const val SCALE_X_END = 1.0f
        const val SCALE_X_START = 0.1f
        const val SCALE_Y_END = 1.0f
        const val SCALE_Y_START = 0.1f
    }
}
