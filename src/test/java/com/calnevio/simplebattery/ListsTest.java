/*
 * Checks the activity's two lists of running apps, the app rows and the process rows, against a
 * host that Robolectric is made to report. The setup installs three labelled packages and lists
 * four processes and tasks, one of them this app. Each process gets the memory
 * ShadowMemoryActivityManager reports. Tests read rows by flattening the list containers and click
 * their buttons. They call settle after each refresh so the list threads finish first.
 */
package com.calnevio.simplebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<BatterySettings> controller;
	private BatterySettings a;

	/** The host runs Maps (pid 11), Mail (pid 12), the system (pid 13) and this app (pid 14). */
	@Before
	public void launch() throws Exception {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		// This app's own package gets no label and no installed package info, and the apps list is
		// expected to leave it out.
		String[][] apps = { { "com.example.maps", "Maps" }, { "com.example.mail", "Mail" },
				{ "android", "Android System" }, { app.getPackageName(), null } };
		for (int i = 0; i < apps.length; i++) {
			if (apps[i][1] != null) {
				PackageInfo info = new PackageInfo();
				info.packageName = apps[i][0];
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = apps[i][0];
				info.applicationInfo.nonLocalizedLabel = apps[i][1];
				shadowOf(app.getPackageManager()).installPackage(info);
			}
			// Pids come from 11 + i, so the kill assertions can name each app by its place in the
			// array.
			processes.add(new ActivityManager.RunningAppProcessInfo(apps[i][0], 11 + i, null));
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Each task's base activity carries the same package as its process, so tasks and
			// processes name the same apps.
			task.baseActivity = new ComponentName(apps[i][0], apps[i][0] + ".Main");
			tasks.add(task);
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(processes);
		shadowOf(am).setTasks(tasks);
		controller = Robolectric.buildActivity(BatterySettings.class).setup();
		a = controller.get();
		// setup() can return before the list threads finish, so settle waits for them before any
		// test reads the rows.
		Start.settle();
	}

	/**
	 * Each list container holds groups of rows, so the rows are gathered from every group in
	 * order.
	 */
	private List<View> rows(int container) {
		List<View> rows = new ArrayList<>();
		ViewGroup list = a.findViewById(container);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup group = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < group.getChildCount(); j++)
				rows.add(group.getChildAt(j));
		}
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.list_name_2)).getText().toString();
	}

	@Test
	public void appsListShowsOtherAppsWithMemoryAndShare() {
		List<View> rows = rows(R.id.tasks_container);
		// Three rows, Maps, Mail and the system, in the order listed and without this app.
		assertEquals(3, rows.size());
		assertEquals("Maps", name(rows.get(0)));
		assertEquals("Android System", name(rows.get(2)));
		// 20480 KB / 1024 = 20, shown with two decimals as 20.00 MB.
		assertEquals("20.00 MB", ((TextView) rows.get(0).findViewById(R.id.list_ram)).getText().toString());
		// The bar is that memory as a share of the activity's memory field, times 100, truncated
		// to an int.
		assertEquals((int) (ShadowMemoryActivityManager.PRIVATE_DIRTY_KB / a.memory * 100),
				((ProgressBar) rows.get(0).findViewById(R.id.list_progress)).getProgress());
	}

	@Test
	public void endingAppHidesItsRowUntilResume() throws Exception {
		// The first row's button kills pid 11 and removes Maps, so Mail moves to the top.
		rows(R.id.tasks_container).get(0).findViewById(R.id.list_button).performClick();
		Start.settle();
		assertTrue(ShadowProcess.wasKilled(11));
		assertEquals("Mail", name(rows(R.id.tasks_container).get(0)));

		// The killed process is still in the shadow's list, so a refresh after resume brings back
		// all three rows.
		controller.pause().resume();
		a.refresh_apps_click(null);
		Start.settle();
		assertEquals(3, rows(R.id.tasks_container).size());

		// kill_all must kill Mail and the system too and leave no rows.
		a.kill_all(null);
		Start.settle();
		assertTrue(ShadowProcess.wasKilled(12) && ShadowProcess.wasKilled(13));
		assertEquals(0, rows(R.id.tasks_container).size());
	}

	@Test
	public void processRowOpensDetailsScreen() throws Exception {
		List<View> rows = rows(R.id.tasks_container2);
		// Mail is the second of two process rows.
		assertEquals(2, rows.size());
		assertEquals("Mail", name(rows.get(1)));
		// A process row's button opens the platform's application details screen for that package
		// as a package: URI.
		rows.get(1).findViewById(R.id.list_button).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.mail", details.getDataString());

		a.refresh_processes_click(null);
		Start.settle();
		assertEquals("Maps", name(rows(R.id.tasks_container2).get(0)));
		assertEquals(1, rows(R.id.tasks_container2).size());
	}
}
