package com.brivofen.android.ottplayer;

import android.animation.TimeInterpolator;

/**
 * Logarithmic decelerate curve (fast at the start, slowing down), as leanback's own interpolator of this name:
 * base sets the steepness and drift adds a linear part.
 */
public class LogDecelerateInterpolator implements TimeInterpolator {

    private final int mBase;
    private final int mDrift;
    private final float mLogScale;

    public LogDecelerateInterpolator(int base, int drift) {
        mBase = base;
        mDrift = drift;
        mLogScale = 1f / computeLog(1, mBase, mDrift);
    }

    static float computeLog(float t, int base, int drift) {
        return (float) -Math.pow(base, -t) + 1 + (drift * t);
    }

    @Override
    public float getInterpolation(float t) {
        return computeLog(t, mBase, mDrift) * mLogScale;
    }
}
