package fr.ralrevex.android.fwk.utilitaires.colorpicker;

/**
 * Colour preference; the colour is stored as an int and read back through convertToARGB.
 */
public class ColorPickerPreference {

    /**
     * The colour as "#AARRGGBB", as Color.parseColor reads it.
     */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }
}
