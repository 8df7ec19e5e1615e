/*
 * Lays out a main view and a sliding panel and moves the panel with ViewDragHelper, either under a
 * finger or by a smooth slide. onMeasure derives slideRange from the panel's measured height,
 * onLayout places the panel from slideOffset, and the drag callback turns each new panel top back
 * into slideOffset. Motion is animated by the settle runnable, reposted every frame until the
 * helper stops; settled() then maps the resting offset to a state and notifies the listener only
 * when that state changes.
 */
package fr.ralrevex.android.utilitaires.viewpagerIndicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A layout of two children: the first is the main content, the second a panel that slides up from
 * the bottom. Collapsed, the panel shows only its top {@code panelHeight} pixels under the main
 * content; expanded, it shows whole, its bottom on the layout's bottom. The panel follows a finger
 * while sliding is enabled, and {@link #expandPanel()} / {@link #collapsePanel()} move it at any
 * time. The listener hears every position and the state reached when the panel comes to rest.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Listener of the panel's moves. */
    public interface PanelSlideListener {
        /** The panel moved; 0 is collapsed, 1 expanded. */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;

    private enum State { EXPANDED, COLLAPSED, SLIDING }

    private final ViewDragHelper dragHelper;
    private int panelHeight;
    private boolean slidingEnabled = true;
    private PanelSlideListener panelSlideListener;

    /** Distance the panel travels between collapsed and expanded. */
    private int slideRange;
    /**
     * 0 when collapsed and 1 when expanded; it is kept across layouts, so a relayout leaves the
     * panel where it was.
     */
    private float slideOffset;
    /**
     * Starts collapsed, so collapsing before any move reports nothing, because settled only
     * notifies on a change.
     */
    private State state = State.COLLAPSED;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            // continueSettling returns true while the slide is unfinished, and the runnable then
            // reposts itself for the next animation frame.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // dp to pixels with rounding: at density 1.5, 68 dp gives 102.5, which the cast turns into
        // 102.
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        // With a sensitivity of 0.5 the helper needs twice its default touch slop before it starts
        // a drag.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    /** Turns following the finger on or off; expandPanel and collapsePanel work either way. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Height in pixels of the part of the panel shown while collapsed. */
    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public boolean isExpanded() {
        return state == State.EXPANDED;
    }

    public void expandPanel() {
        slideTo(1f);
    }

    public void collapsePanel() {
        slideTo(0f);
    }

    private void slideTo(float offset) {
        View panelView = getChildAt(1);
        // The panel is found by position as child 1; without it, or before the first layout, there
        // is nothing to animate.
        if (panelView == null || !ViewCompat.isLaidOut(this)) {
            // Not laid out yet: the next layout places the panel where the offset says.
            slideOffset = offset;
            settled();
            requestLayout();
            return;
        }
        // smoothSlideViewTo returns false when the panel is already at the target, so the state is
        // settled at once instead of waiting for a drag-state change.
        if (dragHelper.smoothSlideViewTo(panelView, panelView.getLeft(), panelTop(offset))) {
            ViewCompat.postOnAnimation(this, settle);
        } else {
            settled();
        }
    }

    private int collapsedTop() {
        // Top of the panel when collapsed: with height 800, no padding and panelHeight 100, it is
        // 700.
        return getHeight() - getPaddingBottom() - panelHeight;
    }

    private int panelTop(float offset) {
        // Expanding raises the panel by the whole slide range: with slideRange 400, offset 1 gives
        // top 300 and offset 0.5 gives 500.
        return collapsedTop() - (int) (offset * slideRange);
    }

    /** Sets the state from where the panel rests and tells the listener. */
    private void settled() {
        // Only the exact ends count as expanded or collapsed; any offset in between is recorded as
        // SLIDING, for which no callback is made.
        State reached = slideOffset >= 1f ? State.EXPANDED : slideOffset <= 0f ? State.COLLAPSED : State.SLIDING;
        if (reached == state) {
            return;
        }
        state = reached;
        if (panelSlideListener == null) {
            return;
        }
        if (state == State.EXPANDED) {
            panelSlideListener.onPanelExpanded(getChildAt(1));
        } else if (state == State.COLLAPSED) {
            panelSlideListener.onPanelCollapsed(getChildAt(1));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View mainView = getChildAt(0);
        View panelView = getChildAt(1);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the sizes carried by the specs as they are, whatever their modes.
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        if (mainView != null) {
            // The main view stops where the collapsed panel begins; the max keeps its height from
            // going negative when panelHeight exceeds the space.
            mainView.measure(childWidthSpec,
                    MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - panelHeight), MeasureSpec.EXACTLY));
        }
        if (panelView != null) {
            int lpHeight = panelView.getLayoutParams().height;
            int heightSpec;
            // WRAP_CONTENT lets the panel be at most the inner height, MATCH_PARENT makes it
            // exactly that, and a fixed height is used as given.
            if (lpHeight == LayoutParams.WRAP_CONTENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
            } else if (lpHeight == LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            }
            panelView.measure(childWidthSpec, heightSpec);
            // Travel between the two tops: a 500 px panel with panelHeight 100 slides 400 px, and
            // a panel no taller than panelHeight cannot slide at all.
            slideRange = Math.max(0, panelView.getMeasuredHeight() - panelHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View mainView = getChildAt(0);
        View panelView = getChildAt(1);
        int left = getPaddingLeft();
        if (mainView != null) {
            mainView.layout(left, getPaddingTop(), left + mainView.getMeasuredWidth(),
                    getPaddingTop() + mainView.getMeasuredHeight());
        }
        if (panelView != null) {
            // The panel is placed from the stored offset rather than its previous top, so a layout
            // pass during or after a slide keeps it in line with slideOffset.
            int top = panelTop(slideOffset);
            panelView.layout(left, top, left + panelView.getMeasuredWidth(), top + panelView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            // Cancelling drops any drag the helper was still tracking when sliding was switched
            // off.
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        // Claims the whole gesture so that the helper receives every move and the release.
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // With these defaults a child added without params gets MATCH_PARENT, so the panel is then
        // measured as tall as the inner height.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be dragged, and only while sliding is enabled.
            return slidingEnabled && child == getChildAt(1);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the panel between its expanded top, the smaller y, and its collapsed top.
            return Math.max(panelTop(1f), Math.min(top, collapsedTop()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Inverse of panelTop: with collapsedTop 700, top 500 and slideRange 400 the offset is
            // 0.5; a zero range gives 0 instead of dividing by zero.
            slideOffset = slideRange == 0 ? 0f : (float) (collapsedTop() - top) / slideRange;
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(changedView, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides by its direction, upward being negative; without velocity the panel
            // goes to the nearer end, and exactly halfway goes down.
            boolean up = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), panelTop(up ? 1f : 0f));
            // Starts the per-frame loop that carries the panel to the chosen end.
            ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, settle);
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_IDLE) {
                // Reached when a drag or a slide ends, so the listener hears the final state once.
                settled();
            }
        }
    }
}
