package com.calnevio.simplebattery;

import android.content.Context;
import android.database.Cursor;

/**
 * Opens the app's database, which the first start creates, and reads this installation's id.
 */
public class Installation {

	/**
	 * The id is the install_time of the first install_log row, written when the database was made.
	 */
	public static String id(Context context) {
		// Opening the database here creates or upgrades it before the query runs.
		Cursor cursor = db.getInstance(context).getWritableDatabase()
				.rawQuery("SELECT install_time FROM install_log ORDER BY id LIMIT 1", null);
		try {
			// An empty install_log gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
