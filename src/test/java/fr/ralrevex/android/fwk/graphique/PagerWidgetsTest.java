/*
 * Lays out real pager widgets in an activity with native graphics and drives them by touch and
 * clicks. The first test shows that CustomViewPager with scrolling off ignores a swipe while
 * SlidingTabLayout's tabs still change page, and that turning scrolling back on makes the swipe
 * work. The second shows that CirclePageIndicator forwards page selections to its own listener and
 * draws the current page's circle differently, judged by pixel colours sampled from a render. show
 * must run first so views have sizes, and idle lets scroll animations settle.
 */
package fr.ralrevex.android.fwk.graphique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.ralrevex.android.utilitaires.CustomViewPager;
import fr.ralrevex.android.utilitaires.viewpagerIndicator.CirclePageIndicator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void withFingerPagingOffTheTabsStillChangeThePage() {
        CustomViewPager pager = new CustomViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new Pages("Lots", "Images"));
        pager.setEnableScroll(false);
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        // Even distribution gives both tabs the same width, which is checked below.
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
        show(tabs, pager);

        swipeLeft(pager);
        // With scrolling disabled, the swipe leaves the pager on page 0.
        assertEquals(0, pager.getCurrentItem());

        // The tab strip is the layout's first child, and each tab is a TextView in it.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        TextView imagesTab = (TextView) strip.getChildAt(1);
        assertEquals("Images", imagesTab.getText().toString());
        assertEquals(strip.getChildAt(0).getWidth(), imagesTab.getWidth());
        imagesTab.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());

        pager.setEnableScroll(true);
        // Jumps back to page 0 without animation before swiping again.
        pager.setCurrentItem(0, false);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theIndicatorFillsTheCurrentPagesCircleAndPassesThePageEventsOn() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new Pages("a", "b", "c"));
        CirclePageIndicator indicator = new CirclePageIndicator(activity);
        indicator.setViewPager(pager);
        List<Integer> selected = new ArrayList<>();
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        show(indicator, pager);

        pager.setCurrentItem(2, false);
        idle();
        // Exactly one selection event, for page 2, reaches the indicator's listener.
        assertEquals(List.of(2), selected);
        int[] fills = circleCentres(indicator);
        // Both unselected circles share a colour and the selected one differs.
        assertEquals(fills[0], fills[1]);
        assertNotEquals(fills[0], fills[2]);

        indicator.setCurrentItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        fills = circleCentres(indicator);
        assertNotEquals(fills[0], fills[1]);
        assertEquals(fills[0], fills[2]);
    }

    /** The colour at the centre of each of the indicator's three circles. */
    private static int[] circleCentres(View indicator) {
        // The bitmap takes the indicator's laid-out size, so show must have run first.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Takes the radius as 4 dp with centres three radii apart and the middle one centred; at
        // density 1 and width 320 the samples fall at x = 148, 160 and 172.
        float radius = 4 * indicator.getResources().getDisplayMetrics().density;
        float first = indicator.getWidth() / 2f - 3 * radius;
        int y = indicator.getHeight() / 2;
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            colours[i] = bitmap.getPixel((int) (first + i * 3 * radius), y);
        }
        return colours;
    }

    private void show(View header, View pager) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the pager all the space left under the header.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(root);
        idle();
    }

    private static void swipeLeft(View pager) {
        // The drag runs from 10 px inside the right edge to x = 10 in ten moves 50 ms apart; at
        // width 320 it starts at 310 and steps 30 px, so the first move reaches 280.
        float y = pager.getHeight() / 2f;
        float startX = pager.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = startX - (startX - 10) * i / 10;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    private static void idle() {
        // Advancing two seconds runs delayed posts, including page scroll animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Pages of plain views, titled. */
    private static class Pages extends PagerAdapter {
        private final String[] titles;

        Pages(String... titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setText(titles[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
