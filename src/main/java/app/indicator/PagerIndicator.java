/*
 * Contract for page indicators that subscribe to a ViewPager as its page-change listener and pass
 * those events on to one optional extra listener.
 */
package app.indicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It listens to the pager itself, so a
 * screen that also wants the page events hands its listener to the indicator.
 */
public interface PagerIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Binds the indicator to the pager whose pages it shows.
     */
    void setViewPager(ViewPager viewPager);

    /** Moves the pager, and the indicator with it, to the page. */
    void setCurrentItem(int item);

    /** The listener that hears the pager's events after the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
