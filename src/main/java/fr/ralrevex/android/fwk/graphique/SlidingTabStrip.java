/*
 * A LinearLayout of tab views that draws a coloured indicator under the selected child and a
 * full-width border along its bottom edge. setIndicatorPosition stores a position and fractional
 * offset and redraws; onDraw slides the indicator and blends its colour between the selected tab
 * and the next by that offset. Colours come from a custom TabColorizer when one is set, else from
 * a default one cycling through a colour array.
 */
package fr.ralrevex.android.fwk.graphique;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    /**
     * Alpha applied to the theme foreground colour to form the bottom-border colour.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    /**
     * At zero dips the border rectangle has no height, so the border draws nothing.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;

    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    /**
     * Holds the bottom-border colour: the theme foreground with the alpha above.
     */
    private final int selectedColor;
    private final SlidingTabStrip.DefaultColorizer defaultColorizer;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    /**
     * Weights color1 by ratio and color2 by the rest, dropping alpha so the result is opaque: reds
     * 200 and 100 at ratio 0.25 give 50 + 75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    void setIndicatorPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomizer(SlidingTabLayout.TabColorizer tabColorizer) {
        customizer = tabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes onDraw fall back to the default one with these colours;
     * the varargs array is kept as passed.
     */
    void setSelectedIndicatorColors(int... colors) {
        customizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customizer != null ? customizer : defaultColorizer;
        if (childCount > 0) {
            // The stored position must be a valid child index.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // Interpolates only while partly scrolled towards a next tab that exists; on the last
            // tab the indicator stays put.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The offset weights the next colour, so at 0.25 the result is a quarter next
                    // colour and three quarters current.
                    color = blendColors(nextColor, color, positionOffset);
                }
                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // A tab at left 0 and the next at left 100 with offset 0.25 give a left edge of
                // 25; the right edge moves the same way.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        // Drawn after the indicator, so the border paints over its lower part.
        canvas.drawRect(0.0F, height - bottomBorderThickness, (float) getWidth(), height, bottomBorderPaint);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this the indicator and border are never
        // drawn.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        // Resolves references so outValue.data holds the foreground colour value itself.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int themeForegroundColor = outValue.data;
        selectedColor = withAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);
        defaultColorizer = new DefaultColorizer();
        defaultColorizer.setColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        // Dips convert to pixels by density and are truncated: 3 dips at density 1.5 give 4.5,
        // stored as 4.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(selectedColor);
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * Picks colours by position modulo the array length: with 3 colours, position 4 uses
     * colors[1]; the array needs at least one colour for the modulo to work.
     */
    private static class DefaultColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
