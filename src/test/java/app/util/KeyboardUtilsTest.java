/*
 * Checks the three ways KeyboardUtils hides the soft keyboard, as tracked by Robolectric's
 * ShadowInputMethodManager. It hides for a given field, for the whole activity, and on a touch
 * outside the editable fields once hideOnOutsideTouch is set on the layout. showSoftInput is
 * called again before each check, so every call starts from a visible keyboard.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class KeyboardUtilsTest {

    @Test
    public void theKeyboardHidesForAFieldForTheActivityAndOnATouchOutsideTheFields() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText field = new EditText(activity);
        TextView label = new TextView(activity);
        root.addView(field);
        root.addView(label);
        activity.setContentView(root);
        // Running the main looper's pending work lets the layout place the label, whose left and
        // top the touch below relies on.
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager keyboard = shadowOf(imm);

        field.requestFocus();
        imm.showSoftInput(field, 0);
        assertTrue(keyboard.isSoftInputVisible());
        KeyboardUtils.hideKeyboard(activity, field);
        assertFalse(keyboard.isSoftInputVisible());

        imm.showSoftInput(field, 0);
        KeyboardUtils.hideKeyboard(activity);
        assertFalse(keyboard.isSoftInputVisible());

        KeyboardUtils.hideOnOutsideTouch(root);
        imm.showSoftInput(field, 0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN one pixel inside the label's corner, on a TextView that is not an
        // EditText, is dispatched from the root so the listener set by hideOnOutsideTouch receives
        // it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                label.getLeft() + 1, label.getTop() + 1, 0));
        assertFalse(keyboard.isSoftInputVisible());
    }
}
