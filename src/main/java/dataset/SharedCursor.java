/*
 * Lets many records read rows from one cursor, closing it after as many releases as it has rows.
 */
package dataset;

import android.database.Cursor;

public class SharedCursor {
    Cursor cursor;
    int[] columns;


    private int refCount;

    SharedCursor(Cursor cursor, int[] columns) {
        this.cursor = cursor;
        this.columns = columns;
        if (cursor == null || cursor.isClosed()) refCount = 0;
        else {
            // An open cursor starts with one share per row; a null or closed cursor starts at
            // zero.
            refCount = cursor.getCount();
        }
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public SharedCursor copy() {
        SharedCursor _copy = new SharedCursor(cursor, columns);
        _copy.refCount = refCount;
        return _copy;
    }

    // Closes the cursor once every row has been read from it.
    void release() {
        refCount--;
        if (refCount <= 0) close();
    }
}
