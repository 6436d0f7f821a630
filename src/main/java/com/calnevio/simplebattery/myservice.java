package com.calnevio.simplebattery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BatterySettings.start_service(). It offers no binding.
 */
public class myservice extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Null means nothing can bind, so it runs only when started.
		return null;
	}
}
