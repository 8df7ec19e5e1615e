/*
 * Holds two fixed integer resource identifiers as public static constants.
 */
package app.compat;

public abstract class ResourceIds {
    public static final int firstResId = 2131362485;
    public static final int secondResId = 2131362697;
}
