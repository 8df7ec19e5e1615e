/*
 * Answers two status questions from the local database: whether any event line is flagged valid,
 * and whether the tablet identifier stored in preferences is registered to this device's
 * configured id. Each method runs one raw query and closes its cursor in a finally block.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fr.ralrevex.android.hm1.R;

import data.AppConfig;
import app.util.StringUtils;
import repository.BaseRepository;

public class DeviceStatus extends BaseRepository {
    public DeviceStatus(Context context) {
        super(context);
    }
    public boolean hasValidEvents() {
        boolean events = false;

        String q = "SELECT COUNT(LEVIDLIGEVENEMENT)  FROM LIGEVENEMENT WHERE LEVVALIDITY = 1 ";

        Cursor c = this.getDatabase().rawQuery(q, null);

        try {
            if (c.moveToNext()) {
                // COUNT returns a single row, so any nonzero count gives true; an empty cursor
                // leaves false.
                events = c.getInt(0) != 0;
            }
        } finally {
            c.close();
        }

        return events;
    }

    public boolean isTabletDevice() {

        boolean res = false;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String idTablet = sp.getString(context.getResources().getString(R.string.pref_Tablet_Key), context.getResources().getString(R.string.pref_Tablet_DefaultValue));
        // Quotes are doubled because the identifier is placed inside a SQL literal.
        idTablet = idTablet.replaceAll("'", "''");

        String q = "SELECT TMOIDDEVICE FROM DEVICEMOBIL WHERE TMOIDTAB='" + idTablet + "'";

        Cursor c = this.getDatabase().rawQuery(q, null);

        try {
            // Only the first matching row is compared with the configured device id; when no row
            // matches, the result stays false.
            if (c.moveToNext()) {
                String idDevice = c.getString(c.getColumnIndex("TMOIDDEVICE"));
                if (StringUtils.equalsNullSafe(AppConfig.getInstance(context).deviceId, idDevice)) {
                    res = true;
                }
            }
        } finally {
            c.close();
        }
        return res;
    }
}
