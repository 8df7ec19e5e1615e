package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.DataBaseHelper;
import base.BaseConfig;

/**
 * Issue 8 job 2, from the start: the login, the movement button and a row of the culture search
 * open the movement screen on the first of the two cultures, and a swipe shows the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementJobTest {

    @Before
    public void data() {
        JobStartT3.twoCulturesAndAUser();
    }

    @After
    public void release() {
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    static void swipeLeft(android.app.Activity activity) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        JobStartT3.settle();
    }

    private void openAndSwipe(Intent intent, Class<? extends Act_Movement> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Act_Movement movement = Robolectric.buildActivity(screen, intent).setup().get();
        JobStartT3.settle();
        assertTrue(movement.getTitle().toString().endsWith("1 / 2"));

        swipeLeft(movement);
        assertTrue(movement.getTitle().toString().endsWith("2 / 2"));
        assertEquals(200, movement.countingData.cultureTable.getField("CULCODE").getInt());
    }

    @org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
    @Test
    public void aTabletOpensTheCultureFromTheSearchAndSwipesToTheNext() {
        openAndSwipe(JobStartT3.openCultureFromHome(R.id.Btn_Home_Movement), Act_Movement.class);
    }
}
