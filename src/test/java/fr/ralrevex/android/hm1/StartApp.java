/*
 * Builds the launcher activity under Robolectric, follows it to the activity it starts (or keeps
 * the launcher if it starts none) and lays that screen out at 1280×800. It then draws the screen
 * into a PNG and prints the screen's class, title and visible texts. Native graphics mode is what
 * lets the bitmap hold real rendered pixels. printTexts walks the same view tree the screenshot
 * drew, depth first from the window's decor view.
 */
package fr.ralrevex.android.hm1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the app from its launcher as a user would, then leaves a
 * screenshot of what the screen shows in target/start.png and prints its visible texts.
 * Run with `mvn -B test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(Act_Start.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        // If the launcher started nothing, the launcher itself is captured; otherwise the started
        // class is loaded by name and built with the very intent the launcher sent, so its extras
        // reach the screen.
        Activity screen = next == null ? launcher
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets work posted during setup run, so the capture shows the settled screen.
        ShadowLooper.idleMainLooper();

        View root = screen.getWindow().getDecorView();
        int width = 1280, height = 800;
        // EXACTLY specs force the decor view to the chosen size whatever it would ask for; measure
        // and layout must both run before draw, or the views draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target of the directory the test runs in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        printTexts(root);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE prunes its whole subtree, so texts inside INVISIBLE or GONE
        // containers are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with empty text are skipped so the listing shows only readable labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
