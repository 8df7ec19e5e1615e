/*
 * Adds to ViewPager a switch that, when off, makes it neither intercept nor handle touches, so
 * swipes no longer change pages while its children still receive their own touches.
 */
package fr.ralrevex.android.utilitaires;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose paging by finger can be turned off; setCurrentItem still changes the page.
 */
public class CustomViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScroll(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits: when disabled, super is never called, so the pager never starts tracking
        // a drag.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
