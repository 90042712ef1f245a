/*
 * Adds nothing to ThumbsBar; both constructors pass straight through, and the two-argument one is
 * the one layout inflation calls.
 */
package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.ThumbsBar;

/**
 * The row of seek thumbnails of the mini EPG (leanback's ThumbsBar under the app's own name, so
 * the mini EPG layout can name it).
 */
public class CustomThumbsBar extends ThumbsBar {

    public CustomThumbsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomThumbsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
