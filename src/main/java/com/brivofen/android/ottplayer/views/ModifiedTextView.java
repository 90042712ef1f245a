/*
 * TextView that applies the regular FontManager typeface when constructed and adds text helpers.
 * It can color a whole text or the regex matches within it, and can shrink the text size in
 * half-pixel steps until the longest line fits a target width. Fitting changes the size for good,
 * so a later fit starts from the shrunken size unless a default size is passed.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivofen.android.ottplayer.managers.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that provides some useful/commonly used methods.
 */

public class ModifiedTextView extends TextView {

    public static final String NEW_LINE = "\n";
    public static final String SPACE = " ";
    private Matcher matcher;
    private Pattern pattern;
    private Spannable stringToSpan;

    public ModifiedTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public ModifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context);
    }

    protected void initTypeface(Context context) {
        FontManager fontManager = FontManager.getInstance(context);
        setTypeface(fontManager.getFont(FontManager.FontType.REGULAR));
    }

    /**
     * Sets main text with changed sub string color.
     * Format: setColoredText(title + category, category, getResources().getColor(R.color.text_color, getContext()),
     * getResources().getColor(R.color.secondary_text_color, getContext()));
     */
    public void setColoredText(String mainText, String subStringRegex, int mainColor, int subColor) {
        // After the base color covers the whole text, each case-insensitive match gets subColor.
        // Each colored range runs subStringRegex.length() characters from the match start, so it
        // lines up with the match only for a literal pattern: 'news' in 'Top News' colors indexes
        // 4 to 8.
        pattern = Pattern.compile(subStringRegex, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mainText);
        stringToSpan = new SpannableString(mainText);
        stringToSpan.setSpan(new ForegroundColorSpan(mainColor), 0, mainText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        while (matcher.find()) {
            stringToSpan.setSpan(new ForegroundColorSpan(subColor), matcher.start(),
                    matcher.start() + subStringRegex.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(stringToSpan);
    }

    /**
     * Sets a text with a color.
     */
    public void setColoredText(String text, int textColor) {
        Spannable span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(textColor), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(span);
    }

    public void setScalableText(final CharSequence text, final int targetWidthPixels) {
        // A width of zero or less skips fitting and sets the text at its current size.
        if (targetWidthPixels > 0) {
            scaleToFitView(text, targetWidthPixels);
        }
        setText(text);
    }

    public void setScalableText(final CharSequence text, final int targetWidthPixels, final String splitBy) {
        if (targetWidthPixels > 0) {
            scaleToFitView(text, targetWidthPixels, splitBy);
        }
        setText(text);
    }

    public void setScalableText(final CharSequence text, final int targetWidthPixels, final String splitBy, final float defaultSize) {
        // Resetting to the default size first undoes the shrink from an earlier call, so repeated
        // fits do not keep getting smaller.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        if (targetWidthPixels > 0) {
            scaleToFitView(text, targetWidthPixels, splitBy);
        }
        setText(text);
    }

    public void scaleToFitView(CharSequence text, int targetWidthPixels) {
        if (this.getMeasuredWidth() <= 0) {
            this.measure(0, 0);
        }
        int lengthText = text.length();
        String str = new StringBuilder(lengthText).append(text).toString();
        // For multi-line text only the line with the most characters is measured, and a tie keeps
        // the first such line. Character count stands in for pixel width here.
        if (str.contains(NEW_LINE)) {
            String[] lines = str.split(NEW_LINE);
            int max = 0;
            for (int i = 0; i < lines.length; i++) {
                String lineText = lines[i];
                if (lineText.length() > max) {
                    str = lineText;
                    max = str.length();
                }
            }
        }
        float textWidth = getPaint().measureText(str);
        // Holds the available width: the target minus horizontal padding, e.g. 300 − (10 + 10) =
        // 280 px.
        float textSize = targetWidthPixels - (this.getPaddingLeft() + this.getPaddingRight());
        if (textWidth > textSize) {
            while (textWidth > textSize) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() - 0.5f);
                textWidth = getPaint().measureText(str);
            }
        }
        this.invalidate();

    }

    public void scaleToFitView(CharSequence text, int targetWidthPixels, String splitBy) {
        if (targetWidthPixels <= 0) {
            setText(text);
            return;
        }

        if (this.getMeasuredWidth() <= 0) {
            this.measure(0, 0);
        }
        int lengthText = text.length();
        String str = new StringBuilder(lengthText).append(text).toString();
        // contains matches splitBy literally, but split treats it as a regular expression, so it
        // should hold no regex metacharacters.
        if (str.contains(splitBy)) {
            String[] children = str.split(splitBy);
            int max = 0;
            for (int i = 0; i < children.length; i++) {
                String lineText = children[i];
                if (lineText.length() > max) {
                    str = lineText;
                    max = str.length();
                }
            }
        }
        float textWidth = getPaint().measureText(str);
        float textSize = targetWidthPixels - (this.getPaddingLeft() + this.getPaddingRight());
        if (textWidth > textSize) {
            while (textWidth > textSize) {
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize() - 0.5f);
                textWidth = getPaint().measureText(str);
            }
            // Unlike the newline overload, this one invalidates only when the size actually
            // changed.
            this.invalidate();
        }
    }

    /**
     * Compares title.equals with the current text as a String, so it finds a match only when title
     * is itself a String with the same characters. For null or such a match it returns false
     * without setting anything.
     */
    public boolean setTextIfNotSame(CharSequence title) {
        if (title == null || title.equals(getText().toString())) {
            return false;
        }
        setText(title);
        return true;
    }

    /**
     * Switches between FontManager's BOLD and REGULAR fonts.
     */
    public void setBoldText(boolean bold) {
        FontManager manager = FontManager.getInstance(this.getContext());
        this.setTypeface(manager.getFont(bold ? FontManager.FontType.BOLD : FontManager.FontType.REGULAR));
    }

    /**
     * Distance from the text baseline to the bottom of the view.
     */
    public int getAutomaticFontPadding() {
        int padding = getHeight();
        int baseline = getBaseline();
        return padding - baseline;
    }
}
