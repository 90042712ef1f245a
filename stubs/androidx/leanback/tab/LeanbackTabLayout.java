/*
 * Stand-in for androidx.leanback.tab.LeanbackTabLayout (androidx.leanback:leanback-tab, which no
 * registry here serves): a material TabLayout whose tabs take D-pad focus, where focusing a tab
 * shows its page and moving up or down into the row lands on the selected tab, as the library's
 * does. Only what this app uses.
 */
package androidx.leanback.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Only the one- and two-argument constructors are here, where the library class also has the
 * three-argument one taking a default style attribute.
 */
public class LeanbackTabLayout extends TabLayout {
    @Nullable
    private ViewPager mViewPager;

    public LeanbackTabLayout(@NonNull Context context) {
        super(context);
    }

    public LeanbackTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        mViewPager = viewPager;
        updateTabs();
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        updateTabs();
        LinearLayout tabStrip = getChildCount() > 0 ? (LinearLayout) getChildAt(0) : null;
        if ((direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)
                && tabStrip != null && tabStrip.getChildCount() > 0 && mViewPager != null) {
            View selectedTab = tabStrip.getChildAt(mViewPager.getCurrentItem());
            if (selectedTab != null) {
                views.add(selectedTab);
                return;
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    /** Makes every tab focusable; focusing one moves the pager to its page. */
    private void updateTabs() {
        LinearLayout tabStrip = getChildCount() > 0 ? (LinearLayout) getChildAt(0) : null;
        if (tabStrip == null) return;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            final int index = i;
            View tabView = tabStrip.getChildAt(i);
            tabView.setFocusable(true);
            tabView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && mViewPager != null && mViewPager.getCurrentItem() != index) {
                    mViewPager.setCurrentItem(index);
                }
            });
        }
    }
}
