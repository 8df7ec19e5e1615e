/*
 * Builds a SlidingUpPanelLayout with a main view and a full-size panel 100 px tall when collapsed,
 * and records the collapsed, expanded and anchored callbacks in order. The tests expand and
 * collapse it in code, change the panel height while expanded, and drag it with synthetic touch
 * events with sliding on and off. idle advances the main looper by two seconds so that animations
 * and settling finish before each check.
 */
package fr.ralrevex.android.utilitaires.viewpagerIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingUpPanelLayoutTest {

    private static final int PANEL_HEIGHT = 100;

    private SlidingUpPanelLayout layout;
    private View panel;
    private final List<String> events = new ArrayList<>();

    @Before
    public void showLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new SlidingUpPanelLayout(activity);
        // The test treats the second child as the panel, whose top it checks; the first is the
        // main content.
        layout.addView(new FrameLayout(activity));
        panel = new FrameLayout(activity);
        layout.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setPanelHeight(PANEL_HEIGHT);
        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View p, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View p) {
                events.add("collapsed");
            }

            @Override
            public void onPanelExpanded(View p) {
                events.add("expanded");
            }

            @Override
            public void onPanelAnchored(View p) {
                events.add("anchored");
            }
        });
        activity.setContentView(layout);
        // Lets the layout pass run so the height and panel position are known before any test
        // reads them.
        idle();
    }

    @Test
    public void expandAndCollapseMoveThePanelAndTellTheListener() {
        // Collapsed, the panel shows only its height: in a layout 800 px tall, its top is at 700.
        assertEquals(layout.getHeight() - PANEL_HEIGHT, panel.getTop());
        assertFalse(layout.isExpanded());

        layout.expandPanel();
        idle();
        assertEquals(0, panel.getTop());
        assertTrue(layout.isExpanded());

        // A new panel height while expanded (as the screens set it) keeps the panel open.
        layout.setPanelHeight(PANEL_HEIGHT * 2);
        idle();
        assertEquals(0, panel.getTop());

        layout.collapsePanel();
        idle();
        // Collapsing after the height change uses the new 200 px: in a layout 800 px tall, the top
        // is at 600.
        assertEquals(layout.getHeight() - 2 * PANEL_HEIGHT, panel.getTop());
        assertFalse(layout.isExpanded());
        // Changing the height while expanded fired no callback, so only one expanded and one
        // collapsed are recorded.
        assertEquals(List.of("expanded", "collapsed"), events);
    }

    @Test
    public void aFingerDragsThePanelOpenOnlyWhileSlidingIsEnabled() {
        layout.setSlidingEnabled(false);
        dragUp();
        // With sliding disabled the drag neither moves the panel nor fires a callback, which is
        // why only one "expanded" is recorded later.
        assertFalse(layout.isExpanded());

        layout.setSlidingEnabled(true);
        dragUp();
        assertTrue(layout.isExpanded());
        assertEquals(0, panel.getTop());
        assertEquals(List.of("expanded"), events);
    }

    /** A slow drag from the panel's collapsed top to the layout's top. */
    private void dragUp() {
        float x = layout.getWidth() / 2f;
        // The finger goes down in the middle of the collapsed strip, 50 px above the layout's
        // bottom.
        float startY = layout.getHeight() - PANEL_HEIGHT / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, startY, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            // Twenty moves, 100 ms apart, run linearly from startY to y = 10; at i = 20 the finger
            // is at 10.
            float y = startY - (startY - 10) * i / steps;
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100L, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + (steps + 1) * 100L, MotionEvent.ACTION_UP, x, 10, 0));
        idle();
    }

    private static void idle() {
        // Advancing the clock by two seconds lets the panel's animation and settling run to the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
