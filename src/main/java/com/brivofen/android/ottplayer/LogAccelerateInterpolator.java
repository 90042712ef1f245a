/*
 * Adds no behaviour of its own: the constructor passes base and drift unchanged to the parent, so
 * the curve is exactly the parent's.
 */
package com.brivofen.android.ottplayer;

/**
 * Logarithmic accelerate curve (slow at the start, speeding up): leanback's own interpolator of this name,
 * under the name the legacy player imports. base sets the steepness and drift adds a linear part.
 */
public class LogAccelerateInterpolator extends androidx.leanback.animation.LogAccelerateInterpolator {

    public LogAccelerateInterpolator(int base, int drift) {
        super(base, drift);
    }
}
