/*
 * Checks that a right-stuck SlidingLayer starts hidden, animates open, ignores a tap while
 * close-on-tap is off, and closes on a tap once it is on. The listener records its four callbacks
 * in one list, so the final assertion checks their order as well as their number. Each step ends
 * with idle(), which runs the layer's animations before the next assertion.
 */
package fr.ralrevex.android.fwk.graphique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingLayerTest {

    @Test
    public void theLayerSlidesInAndOutAndKeepsTapsUnlessCloseOnTapIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        SlidingLayer layer = new SlidingLayer(activity);
        // The layer is 300 wide and aligned to the parent's right edge, so fully closed means a
        // translation of 300 to the right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(layer, params);
        activity.setContentView(root);
        List<String> events = new ArrayList<>();
        layer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onOpened() {
                events.add("opened");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
        layer.setStickTo(SlidingLayer.STICK_TO_RIGHT);
        // Close-on-tap starts off so the first tap can show that an open layer keeps taps.
        layer.setCloseOnTapEnabled(false);
        idle();
        // Before any open call, and after its pending work has run, the layer is hidden.
        assertEquals(View.INVISIBLE, layer.getVisibility());

        layer.openLayer(true);
        idle();
        assertTrue(layer.isOpened());
        assertEquals(View.VISIBLE, layer.getVisibility());
        // A translation of 0 means the open animation finished with the layer on screen.
        assertEquals(0f, layer.getTranslationX(), 0f);

        tap(layer);
        assertTrue(layer.isOpened());

        // Switching the flag on while the layer is open is enough for the very next tap to close
        // it.
        layer.setCloseOnTapEnabled(true);
        tap(layer);
        assertFalse(layer.isOpened());
        // 300 is the layer's width, so the closed layer sits just past the right edge, and it is
        // then made invisible.
        assertEquals(300f, layer.getTranslationX(), 0f);
        assertEquals(View.INVISIBLE, layer.getVisibility());
        // Each transition gives a start callback followed by an end callback, and only one open
        // and one close happened.
        assertEquals(List.of("open", "opened", "close", "closed"), events);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // The down event must be consumed, or the view would not receive the up event that
        // completes the tap.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        // The up event comes 50 ms after the down at the same centre point, so it reads as a tap
        // and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        // One second of main-looper time covers the layer's open and close animations, so their
        // end callbacks have fired when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
