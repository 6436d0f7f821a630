/*
 * Checks the app's SQLite database under Robolectric. A first start must seed install_log and
 * check_logs with one row each. A database left at version 1 must be upgraded to version 2 while
 * keeping its install_log row. Each test first clears the shared helper so that it opens the file
 * afresh.
 */
package com.calnevio.simplebattery;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A new process starts without the shared helper that an earlier test's app left behind. */
	@Before
	public void newProcess() {
		// Without this, the static helper from an earlier test would be reused, and the upgrade
		// test would not reopen the file written for it.
		ReflectionHelpers.setStaticField(db.class, "mInstance", null);
	}

	private static long rows(SQLiteDatabase database, String table) {
		return DatabaseUtils.queryNumEntries(database, table);
	}

	@Test
	public void firstStartSeedsBothTables() {
		// create() alone is enough to make the database.
		Robolectric.buildActivity(BatterySettings.class).create();
		SQLiteDatabase database = db.getInstance(app).getReadableDatabase();
		assertEquals(1, rows(database, "install_log"));
		assertEquals(1, rows(database, "check_logs"));
		assertEquals(DatabaseUtils.stringForQuery(database, "SELECT install_time FROM install_log", null),
				Installation.id(app));
	}

	@Test
	public void versionOneDatabaseIsUpgradedKeepingInstallLog() {
		// Built by hand as version 1 with only install_log, so opening it through the helper must
		// run the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(db.DB_NAME), null);
		old.execSQL("CREATE TABLE install_log (id INTEGER PRIMARY KEY AUTOINCREMENT, install_time TEXT NOT NULL)");
		old.execSQL("INSERT INTO install_log(install_time) VALUES('1234')");
		old.setVersion(1);
		old.close();

		// Installation.id opens the database first, so it triggers the upgrade and must still
		// return the old row's 1234; check_logs then holds one seeded row.
		assertEquals("1234", Installation.id(app));
		SQLiteDatabase database = db.getInstance(app).getReadableDatabase();
		assertEquals(2, database.getVersion());
		assertEquals(1, rows(database, "check_logs"));
	}
}
