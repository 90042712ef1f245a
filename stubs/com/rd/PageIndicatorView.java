/*
 * Stand-in for com.romandanylyk:pageindicatorview (com.rd.PageIndicatorView), which no registry
 * here serves. A plain view that draws one dot per page and marks the selected one; only the
 * members the app calls.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private int count;
    /**
     * No page is marked until one is selected, while the library marks the first page by default.
     */
    private int selection = -1;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selection >= this.count) {
            selection = -1;
        }
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void clearSelection() {
        selection = -1;
        invalidate();
    }

    /** Marks the page at {@code position}; a position outside 0..count-1 selects nothing. */
    public void setSelected(int position) {
        // The library clamps an out-of-range position to the nearest page and can animate the
        // change; here it selects nothing and redraws at once.
        selection = (position >= 0 && position < count) ? position : -1;
        invalidate();
    }

    public void setSelection(int position) {
        setSelected(position);
    }

    public int getSelection() {
        return selection;
    }

    private float radius() {
        return 6f * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float r = radius();
        int width = (int) (count * r * 2 + Math.max(0, count - 1) * r * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (r * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        float cy = getHeight() / 2f;
        float total = count * r * 2 + Math.max(0, count - 1) * r * 2;
        float x = (getWidth() - total) / 2f + r;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(x, cy, r, paint);
            x += r * 4;
        }
    }
}
