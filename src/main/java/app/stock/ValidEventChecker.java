/*
 * Answers whether any LIGEVENEMENT row has LEVVALIDITY 1 by counting such rows; hasValidEvents
 * opens its own cursor and closes it in finally.
 */
package app.stock;

import android.content.Context;
import android.database.Cursor;

import repository.BaseRepository;

public class ValidEventChecker extends BaseRepository {

	public ValidEventChecker(Context context) {
		super(context);
	}

	public boolean hasValidEvents() {
		String sql = "SELECT COUNT(LEVIDLIGEVENEMENT) ";
		sql += " FROM LIGEVENEMENT";
		sql += " WHERE LEVVALIDITY = 1 ";

		Cursor cursor = getDatabase().rawQuery(sql, null);
		try {
			// COUNT yields one row; a count of 0 gives false.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				if (cursor.getInt(0) != 0) {
					return true;
				} else
					return false;
			} else
				return false;
		} finally {
			cursor.close();
		}
	}
}
