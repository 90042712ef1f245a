/*
 * Adds no behaviour of its own: base and drift go unchanged to the parent constructor, so the
 * curve is exactly the parent's.
 */
package com.brivofen.android.ottplayer;

/**
 * Logarithmic decelerate curve (fast at the start, slowing down): leanback's own interpolator of this name,
 * under the name the legacy player imports. base sets the steepness and drift adds a linear part.
 */
public class LogDecelerateInterpolator extends androidx.leanback.animation.LogDecelerateInterpolator {

    public LogDecelerateInterpolator(int base, int drift) {
        super(base, drift);
    }
}
