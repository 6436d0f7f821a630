package com.calnevio.simplebattery;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part that Robolectric leaves out: getProcessMemoryInfo gives each pid its MemoryInfo,
 * each process holding PRIVATE_DIRTY_KB of private dirty memory.
 */
@Implements(ActivityManager.class)
public class ShadowMemoryActivityManager extends ShadowActivityManager {

	/**
	 * 20480 kB is 20 MB, the figure ListsTest expects.
	 */
	static final int PRIVATE_DIRTY_KB = 20480;

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		// Every pid, listed or not, gets the same value.
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// Only otherPrivateDirty is set; every other field stays 0.
			infos[i].otherPrivateDirty = PRIVATE_DIRTY_KB;
		}
		return infos;
	}
}
