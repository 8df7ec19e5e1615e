/*
 * Builds a themed Context for a view from its XML attributes. It reads the view's themeOverlay
 * style attribute and, if that is set, wraps the context in a ContextThemeWrapper with it. Extra
 * style attributes are then applied on top, followed by the view's own android:theme or app theme,
 * so an explicit theme wins over the overlay. Without an overlay, or when the context already uses
 * it, the context comes back unchanged.
 */
package ui.theme;

import fr.ralrevex.android.hm1.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Helper util class that wraps a context with the theme overlays declared in the view attributes.
 */
public abstract class ThemeHelper {

    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.theme, R.attr.theme
    };

    private static final int[] STYLE_ATTRS = new int[] {
            R.attr.themeOverlay
    };

    private static int getThemeResourceId(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        final int theme = a.getResourceId(0, 0);
        final int materialTheme = a.getResourceId(1, 0);
        a.recycle();

        // android:theme is preferred; the app theme attribute is used only when the first is 0,
        // and 0 means none.
        return theme != 0 ? theme : materialTheme;
    }

    private static int[] getStyleResourceIds(Context context, AttributeSet attrs, int[] styleAttrs, int defStyleAttr, int defStyleRes) {
        final int[] styleResourceIds = new int[styleAttrs.length];
        // An empty input returns the empty array without obtaining a TypedArray, which is the path
        // wrapContext takes.
        if (styleAttrs.length == 0) {
            return styleResourceIds;
        }
        final TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        for (int i = 0; i < styleAttrs.length; i++) {
            styleResourceIds[i] = a.getResourceId(i, 0);
        }
        a.recycle();
        return styleResourceIds;
    }

    private static int getFirstStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int[] styleResourceIds = getStyleResourceIds(context, attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        // STYLE_ATTRS has one entry, so index 0 is the themeOverlay id, or 0 if it is unset.
        return styleResourceIds[0];
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return wrapContextWithStyles(context, attrs, defStyleAttr, defStyleRes, new int[0]);
    }

    public static Context wrapContextWithStyles(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int[] styleAttrs) {
        final int firstStyleResourceId = getFirstStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
        // Avoids wrapping twice when the context is already a ContextThemeWrapper built with this
        // same overlay.
        final boolean isAlreadyOverridden = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == firstStyleResourceId;

        if (firstStyleResourceId != 0 && !isAlreadyOverridden) {
            final Context themedContext = new ContextThemeWrapper(context, firstStyleResourceId);
            // Style ids are read from the original context, not the themed one; force=true lets
            // each applied style override values from the overlay.
            final int[] themedStyleResourceIds = getStyleResourceIds(context, attrs, styleAttrs, defStyleAttr, defStyleRes);
            for (int themedStyleResourceId : themedStyleResourceIds) {
                if (themedStyleResourceId != 0) {
                    themedContext.getTheme().applyStyle(themedStyleResourceId, true);
                }
            }

            final int overrideThemeId = getThemeResourceId(context, attrs);
            if (overrideThemeId != 0) {
                themedContext.getTheme().applyStyle(overrideThemeId, true);
            }

            return themedContext;
        }
        return context;
    }
}
