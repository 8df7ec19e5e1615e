/*
 * Gives repositories a database handle fetched when first needed, and an id generator for rows
 * created locally. nextId reads the last id recorded for table_column and raises it to the largest
 * negative id already in the table. It then adds one and writes the result back with the user and
 * a timestamp, so the next call continues from there.
 */
package repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.DataBaseHelper;

/**
 * Base of the classes that read and write the app's SQLite database. Rows created on the tablet
 * take negative ids, increasing from the value SECUREID keeps under "TABLE_COLUMN" (the
 * synchronisation seeds it), so they never meet the server's ids.
 */
public abstract class BaseRepository implements Closeable {

    /** First local id when SECUREID has no value for a column yet. */
    private static final int FIRST_LOCAL_ID = -9999999;

    protected final Context context;
    protected final Context appContext;
    private SQLiteDatabase db;

    public BaseRepository(Context context) {
        this.context = context;
        this.appContext = context.getApplicationContext();
    }

    public SQLiteDatabase getDatabase() {
        // The handle is fetched on first use, and again after close has cleared it.
        if (db == null) {
            db = DataBaseHelper.getDatabase(context);
        }
        return db;
    }

    public SQLiteDatabase database() {
        return getDatabase();
    }

    /**
     * Drops this repository's handle; the shared database stays open for the others.
     */
    @Override
    public void close() throws IOException {
        db = null;
    }

    /**
     * The next local id of table.column, recorded in SECUREID with the user and the date. It is
     * above the recorded value and above any local id the table already holds.
     */
    public int nextId(String table, String column, String user) {
        SQLiteDatabase database = getDatabase();
        String key = table + "_" + column;
        int last = FIRST_LOCAL_ID;
        boolean known;
        try (Cursor cursor = database.rawQuery("SELECT SIDFIELDVALUE FROM SECUREID WHERE SIDTABLE = ?", new String[]{key})) {
            known = cursor.moveToFirst();
            if (known) last = cursor.getInt(0);
        }
        // Only negative ids count, so ids that came from the server never pull the local sequence
        // up.
        try (Cursor cursor = database.rawQuery("SELECT MAX(" + column + ") FROM " + table + " WHERE " + column + " < 0", null)) {
            // On an empty table MAX gives NULL and last keeps its value. Example: SECUREID holds
            // -500 and the largest negative id in the table is -480, so last becomes -480.
            if (cursor.moveToFirst() && !cursor.isNull(0)) last = Math.max(last, cursor.getInt(0));
        }
        // With the example above the id is -479; with no SECUREID row and no negative ids it is
        // -9999998.
        int id = last + 1;
        ContentValues values = new ContentValues();
        values.put("SIDFIELDVALUE", id);
        values.put("SIDUSER", user);
        values.put("SIDDATE", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date()));
        // An existing row is updated; otherwise a row is inserted with its key, and insertOrThrow
        // throws on failure instead of returning -1.
        if (known) {
            database.update("SECUREID", values, "SIDTABLE = ?", new String[]{key});
        } else {
            values.put("SIDTABLE", key);
            database.insertOrThrow("SECUREID", null, values);
        }
        return id;
    }

    public int generateId(String table, String column, String user) {
        return nextId(table, column, user);
    }
}
