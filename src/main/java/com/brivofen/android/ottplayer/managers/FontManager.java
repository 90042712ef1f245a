/*
 * Hands out app typefaces loaded from font resources through one shared FontManager. getInstance
 * creates the instance on its first call and returns that same instance afterwards, so any context
 * passed on a later call is ignored. getFont resolves the requested FontType to a font resource
 * through the application context.
 */
package com.brivofen.android.ottplayer.managers;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.brivofen.android.ottplayer.R;

/**
 * Provide streamlined fonts
 */
public class FontManager {

    public enum FontType {
        REGULAR,
        BOLD,
        MONTSERRAT_REGULAR,
        MONTSERRAT_BOLD
    }

    private Context context;
    private static FontManager instance;

    public FontManager(Context context) {
        this.context = context;
    }

    public static FontManager getInstance(Context context) {
        if(instance == null)
            instance = new FontManager(context);
        return instance;
    }

    /**
     * MONTSERRAT_REGULAR has no case of its own, so it falls through to the default branch.
     */
    public Typeface getFont(FontType fontType) {
        switch(fontType) {
            case BOLD:
                return ResourcesCompat.getFont(context.getApplicationContext(), R.font.montserrat_regular);
            case MONTSERRAT_BOLD:
                return ResourcesCompat.getFont(context.getApplicationContext(), R.font.montserrat_bold);
            case REGULAR:
            default:
                return ResourcesCompat.getFont(context.getApplicationContext(), R.font.montserrat_regular);
        }
    }
}
