/*
 * Stand-in for androidx.leanback.tab.LeanbackViewPager (androidx.leanback:leanback-tab, which no
 * registry here serves): a ViewPager that pages by keys and the tab row, not by touch, as the
 * library's does. Only what this app uses.
 */
package androidx.leanback.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class LeanbackViewPager extends ViewPager {
    private boolean mEnableTouchEvent = false;
    private boolean mEnableKeyEvent = true;

    public LeanbackViewPager(@NonNull Context context) {
        super(context);
    }

    public LeanbackViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mEnableTouchEvent && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mEnableTouchEvent && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean executeKeyEvent(@NonNull KeyEvent event) {
        return mEnableKeyEvent && super.executeKeyEvent(event);
    }

    public void setTouchEnabled(boolean enableTouch) {
        mEnableTouchEvent = enableTouch;
    }

    public void setKeyEventsEnabled(boolean enableKeyEvent) {
        mEnableKeyEvent = enableKeyEvent;
    }
}
