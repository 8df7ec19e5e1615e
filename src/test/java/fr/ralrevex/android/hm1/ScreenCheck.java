/*
 * Lays a view tree out at the display size of the test's configuration and walks it, collecting
 * every bound view a user could not see, then fails once with the whole list. The Activity
 * overload only hands over the window's decor view. shows() must run before any check, because
 * measure and layout are what give each view its size and window position. The optional PNG is
 * drawn after layout and before the walk, so it shows exactly the state being checked. collect()
 * carries two flags down the tree, so a view's position is judged against the scrolling containers
 * above it.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user sees of a screen: lays the window out at the test's screen size and fails on each view
 * that the code finds or binds (an id of the app's or a tag) that is shown but has no size or lies
 * outside the window. With -Dscreens=DIR it also draws the window to DIR/name.png (the test class
 * needs @GraphicsMode(NATIVE) for text to be drawn).
 */
public final class ScreenCheck {

    private ScreenCheck() {
    }

    public static void shows(Activity activity, String name) {
        shows(activity.getWindow().getDecorView(), name);
    }

    public static void shows(View root, String name) {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        int width = metrics.widthPixels, height = metrics.heightPixels;
        // EXACTLY specs force the root to fill the display, so window coordinates can be compared
        // with width and height directly.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // The directory is created on demand. A write error is rethrown unchecked so the test
        // fails instead of skipping the picture.
        String dir = System.getProperty("screens");
        if (dir != null) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File(dir).mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        List<String> hidden = new ArrayList<>();
        collect(root, width, height, false, false, hidden);
        // A single assertion at the end reports every offender together, not only the first one
        // found.
        assertTrue(name + ": bound views a user can't see: " + hidden, hidden.isEmpty());
    }

    private static void collect(View view, int width, int height, boolean scrolled, boolean sideways, List<String> hidden) {
        // A view that is not VISIBLE is skipped along with its whole subtree, since none of its
        // children is shown either.
        if (view.getVisibility() != View.VISIBLE) return;
        // An id whose top byte is 0x7f comes from the app's own resources, so framework ids such
        // as android.R ones are ignored. A String tag counts as bound even without an id.
        boolean bound = (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) || view.getTag() instanceof String;
        // An empty label may collapse to nothing and is not reported. An EditText is still
        // checked, because an input field must be visible even when empty.
        boolean emptyText = view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() == 0;
        if (bound && !emptyText) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
            // Horizontally the view must fit whole: at x=700 with width 200 in an 800-pixel window
            // it fails, since 900 > 800. Vertically only the top edge must lie in the window, and
            // either axis is waived under a matching scroller.
            boolean inside = (sideways || (at[0] >= 0 && at[0] + view.getWidth() <= width))
                    && (scrolled || (at[1] >= 0 && at[1] < height));
            if (!sized || !inside) {
                // A view bound only by its tag gets an empty id part in the message.
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                // Entries read like "name[tag] 0x0@12,40": width x height @ window x,y.
                hidden.add(id + (view.getTag() instanceof String ? "[" + view.getTag() + "]" : "")
                        + " " + view.getWidth() + "x" + view.getHeight() + "@" + at[0] + "," + at[1]);
            }
        }
        if (view instanceof ViewGroup) {
            // The flags are inherited: once an ancestor scrolls that way, every descendant skips
            // that axis's check.
            boolean scrolls = scrolled || view instanceof ScrollView || view instanceof AbsListView || view instanceof RecyclerView;
            boolean across = sideways || view instanceof HorizontalScrollView || view instanceof androidx.viewpager.widget.ViewPager;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), width, height, scrolls, across, hidden);
        }
    }
}
