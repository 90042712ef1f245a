/*
 * AppCompatTextView that replaces its typeface with a Montserrat font resource right after
 * construction. Boldness is kept: the typeface the super constructor set from XML style attributes
 * decides between bold and regular.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.brivofen.android.ottplayer.R;

public class MontserratTextView extends AppCompatTextView {

    public MontserratTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public MontserratTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public MontserratTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context);
    }

    private void initTypeface(Context context) {
        Typeface currentFont = getTypeface();
        // A null typeface, or one that is not bold, falls back to montserrat_regular.
        if (currentFont != null && currentFont.isBold()) {
            setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_bold));
        } else {
            setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_regular));
        }
    }

}
