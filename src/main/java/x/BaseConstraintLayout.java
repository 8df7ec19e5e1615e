/*
 * Abstract ConstraintLayout base that declares nested-scrolling-parent support, leaving the
 * NestedScrollingParent3 callbacks to subclasses.
 */
package x;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {

    /**
     * Static, so one value is shared by every instance and subclass.
     */
    public static boolean sEnabled;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
