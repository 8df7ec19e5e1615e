/*
 * Maps each stored LEVTYPE code to a type and a colour resource: screens turn database codes into
 * types with fromDb and colour their rows with getColor. NONE has no code, so fromDb never matches
 * it from a stored value; it is only the fallback.
 */
package app.event;

import android.content.Context;

import androidx.core.content.ContextCompat;

import fr.ralrevex.android.hm1.R;

/**
 * The event types of LIGEVENEMENT.LEVTYPE: the code each one is stored under (the value of its
 * lab_LevType* string) and the colour the screens give it.
 */
public enum EventType {
    COUNTING("C", R.color.event_counting),
    MOVEMENT("D", R.color.event_movement),
    LOSS("P", R.color.event_loss),
    SORTIE("S", R.color.event_sortie),
    PRELEVEMENT("R", R.color.event_prelevement),
    SUIVICULTURAL("U", R.color.event_suivicultural),
    SUIVICONTROLE("V", R.color.event_suivicontrole),
    FABRICATION("F", R.color.event_fabrication),
    /** A culture with no event yet. */
    NONE(null, R.color.event_none);

    public final String code;
    private final int colorRes;

    EventType(String code, int colorRes) {
        this.code = code;
        this.colorRes = colorRes;
    }

    /**
     * The colour is looked up at each call; the constant keeps only the resource id.
     */
    public int getColor(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The type stored under a LEVTYPE code; NONE for a null or unknown code. */
    public static EventType fromDb(String code) {
        // The null check skips NONE, and a null argument never equals a stored code, so null falls
        // through to NONE.
        for (EventType type : values()) {
            if (type.code != null && type.code.equals(code)) {
                return type;
            }
        }
        return NONE;
    }
}
