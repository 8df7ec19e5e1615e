package x;

import androidx.constraintlayout.widget.ConstraintLayout;

import l0.Measurable;

public abstract class BaseConstraintLayout extends ConstraintLayout implements Measurable {

    /**
     * Static, so shared by every instance and subclass.
     */
    public static boolean sEnabled;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
