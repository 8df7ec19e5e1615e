/*
 * Checks two dialogs on a bare activity. The week picker must turn a typed week number into a date
 * in that week. The image viewer must size each image to its shape and show or hide its arrows by
 * position.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import fr.ralrevex.android.hm1.R;

/**
 * Native graphics mode gives real bitmaps, so the PNGs written here decode to their true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerAndViewerTest {

    /**
     * Writes an empty ARGB bitmap of the given size as a PNG in dir and returns its path. Only the
     * width and height matter to the viewer.
     */
    private static String png(File dir, String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void weekPickerReturnsTheWeekAndViewerStepsThroughImages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Calendar picked = Calendar.getInstance();
        // The calendar is cleared, so the only fields set on it are those the callback passes.
        picked.clear();
        WeekPickerDialog picker = new WeekPickerDialog(activity,
                (view, year, month, day) -> picked.set(year, month, day), 2026, Calendar.JANUARY, 15);
        picker.show();
        // The week field is the child at index 1 inside the first child of the date picker's last
        // child.
        ViewGroup weekRow = (ViewGroup) ((ViewGroup) picker.getDatePicker().getChildAt(picker.getDatePicker().getChildCount() - 1)).getChildAt(0);
        EditText week = (EditText) weekRow.getChildAt(1);
        week.setText("10");
        // The done action commits the typed week before the positive button reads it.
        week.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, picked.get(Calendar.WEEK_OF_YEAR));

        ArrayList<String> images = new ArrayList<>();
        images.add(png(activity.getCacheDir(), "large.png", 200, 100));
        images.add(png(activity.getCacheDir(), "tall.png", 100, 200));
        // An 80 by 80 viewer. The 200 by 100 image must come out wider than tall, and the 100 by
        // 200 image taller than wide.
        ImageViewerDialog viewer = new ImageViewerDialog(activity, 80, 80);
        viewer.setImages(images, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View previous = viewer.findViewById(R.id.previousButton);
        View next = viewer.findViewById(R.id.nextButton);
        View image = viewer.findViewById(R.id.imageView);
        // At index 0 there is no previous image, so that arrow is hidden.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertTrue(image.getLayoutParams().width > image.getLayoutParams().height);

        next.performClick();
        // Index 1 is the last of two images, so next is hidden and previous is shown.
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertTrue(image.getLayoutParams().width < image.getLayoutParams().height);
    }
}
