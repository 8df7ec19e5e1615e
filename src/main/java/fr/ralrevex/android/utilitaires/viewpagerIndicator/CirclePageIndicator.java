/*
 * Draws one circle per page of the attached ViewPager and follows its page changes: it registers
 * itself as the pager's page-change listener, keeps the selected position in currentPage and
 * redraws when that changes. Every page callback is also passed on to an optional outside
 * listener. Sizes and positions all derive from a radius in pixels fixed at construction.
 */
package fr.ralrevex.android.utilitaires.viewpagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.indicator.PagerIndicator;

/**
 * A row of circles, one per page of a ViewPager, centred in the view: the current page's circle is
 * filled, the others are outlined.
 */
public class CirclePageIndicator extends View implements PagerIndicator {

    private static final float RADIUS_DP = 4f;
    private static final float STROKE_DP = 1f;

    private final float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels once; at density 2 the radius is 8 px.
        radius = RADIUS_DP * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_DP * density);
        strokePaint.setColor(Color.GRAY);
    }

    @Override
    public void setViewPager(ViewPager pager) {
        // Attaching the same pager again returns early, so the indicator is never added twice as
        // its listener.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // The pager must be non-null here; the page shown at attach time becomes the filled
        // circle.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must have been called first, since viewPager is used here without a null
        // check.
        viewPager.setCurrentItem(item);
        currentPage = item;
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener = pageChangeListener;
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // Zero when no pager or no adapter is attached; onDraw then draws nothing and onMeasure
        // asks only for padding plus one pixel.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        // Centres are three radii apart, leaving a gap of one radius between neighbouring circles.
        float spacing = radius * 3;
        float rowWidth = (count - 1) * spacing;
        // Centre of the first circle, placing the row in the middle of the padded width: with 3
        // pages, radius 8 and width 100 without padding, spacing is 24, rowWidth 48, and the
        // centres fall at 26, 50 and 74.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * spacing;
            // The filled disc is drawn before the outline, so the current circle keeps its grey
            // border.
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // Two radii per circle plus one radius per gap, plus one pixel against the truncating
        // cast: 3 circles of radius 8 need 48 + 16 + 1 = 65 px besides padding, which covers the
        // span onDraw uses.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
