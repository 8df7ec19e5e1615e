package fr.ralrevex.android.fwk.graphique;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A panel that slides in over the screen from one side and out again. Closed, it is hidden
 * beyond that side; opened, it shows where its parent lays it out and keeps the touches that fall
 * on it from the views beneath.
 */
public class SlidingLayer extends FrameLayout {

    /** Slides in from the right edge. */
    public static final int STICK_TO_RIGHT = -1;
    /** Slides in from the left edge. */
    public static final int STICK_TO_LEFT = -2;

    private static final long DURATION_MS = 300;

    /** Hears the layer move: onOpen / onClose when it starts, onOpened / onClosed when it ends. */
    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private int stickTo = STICK_TO_RIGHT;
    private boolean closeOnTapEnabled = true;
    private boolean opened;
    private OnInteractListener listener;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    /** STICK_TO_RIGHT or STICK_TO_LEFT: the side the layer comes from. */
    public void setStickTo(int side) {
        stickTo = side;
    }

    /** With true, a tap on the opened layer that none of its views takes closes it. */
    public void setCloseOnTapEnabled(boolean enabled) {
        closeOnTapEnabled = enabled;
    }

    public void setOnInteractListener(OnInteractListener interactListener) {
        listener = interactListener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        if (opened) {
            return;
        }
        opened = true;
        if (listener != null) {
            listener.onOpen();
        }
        if (getVisibility() != VISIBLE) {
            setTranslationX(hiddenTranslation());
            setVisibility(VISIBLE);
        }
        slide(0f, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        if (!opened) {
            return;
        }
        opened = false;
        if (listener != null) {
            listener.onClose();
        }
        slide(hiddenTranslation(), smoothAnim);
    }

    /** How far the layer moves to leave the screen on its side. */
    private float hiddenTranslation() {
        int distance = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return stickTo == STICK_TO_LEFT ? -distance : distance;
    }

    private void slide(float translation, boolean smoothAnim) {
        animate().cancel();
        if (!smoothAnim) {
            setTranslationX(translation);
            finishSlide();
            return;
        }
        animate().translationX(translation).setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    finishSlide();
                }
            }
        });
    }

    private void finishSlide() {
        if (!opened) {
            setVisibility(INVISIBLE);
        }
        if (listener != null) {
            if (opened) {
                listener.onOpened();
            } else {
                listener.onClosed();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!opened) {
            return false;
        }
        if (closeOnTapEnabled && event.getActionMasked() == MotionEvent.ACTION_UP) {
            closeLayer(true);
        }
        return true;
    }
}
