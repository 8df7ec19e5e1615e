/*
 * Static helpers that dismiss the soft keyboard through InputMethodManager, either for a given
 * view's window or for whatever holds an activity's focus, plus focus, redraw and disable helpers
 * used around it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard, and the focus and touch helpers around it.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /** Hides the keyboard open for the window that holds view. */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing service or a null view makes the call do nothing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getContext(), view);
    }

    /** Hides the keyboard open for the activity's window, whichever view has the focus. */
    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view, the decor view supplies the window token, so the keyboard still
        // closes.
        hideKeyboard(activity, focused != null ? focused : activity.getWindow().getDecorView());
    }

    /** Moves the focus to view, away from any field, and hides the keyboard. */
    public static void takeFocus(View view) {
        view.requestFocus();
        hideKeyboard(view);
    }

    /** Lays out and draws view again. */
    public static void refreshView(View view) {
        // requestLayout schedules a new measure and layout pass; invalidate schedules a redraw
        // even when the size stays the same.
        view.requestLayout();
        view.invalidate();
    }

    /** Disables view and every view inside it. */
    public static void disableChildren(View view) {
        view.setEnabled(false);
        // Recurses depth-first, so nested groups are disabled at every level, the root included.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableChildren(group.getChildAt(i));
            }
        }
    }

    /**
     * A touch on root that none of its views takes (outside the fields and buttons) hides the
     * keyboard.
     */
    public static void hideOnOutsideTouch(View root) {
        root.setOnTouchListener((v, event) -> {
            // Only the first touch of a gesture acts, so a drag hides the keyboard once.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(v);
            }
            // Returning false leaves the event unconsumed, so other handling of the touch goes on.
            return false;
        });
    }
}
