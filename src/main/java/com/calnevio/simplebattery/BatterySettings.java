/*
 * Shows the battery level with estimated run times per activity, lets the user switch Wi-Fi,
 * Bluetooth, mobile data, GPS and screen brightness one by one or through presets, and lists
 * running apps with their memory use. onCreate builds the screen, registers three battery and
 * power receivers, and reads used memory before it starts both app lists. The receivers update
 * level and charging state and then call update_percentage, which recomputes every estimate from
 * percent and brightness_number and redraws the labels. Each list takes a process snapshot on the
 * UI thread, builds its rows on a worker thread and posts the views back with runOnUiThread. The
 * hide set and the shared scroll offset tie the two lists and their buttons together.
 */
package com.calnevio.simplebattery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatterySettings extends Activity {

	/**
	 * Each *_light field holds a drawable id (yellow, blue or green status) chosen in
	 * update_percentage, and each *_remaining holds the matching estimate as an hours:minutes
	 * string.
	 */
	int wifi_light;
	int talk_light;
	int audio_light;
	int video_light;
	int threeg_light;
	int avg_light;
	String wifi_remaining;
	String talk_remaining;
	String audio_remaining;
	String video_remaining;
	String threeg_remaining;
	String remaining;
	/**
	 * Used memory in kB, MemTotal minus MemFree, read once in onCreate; both app lists divide each
	 * app's private dirty kB by it to get the row's bar percentage.
	 */
	float memory;
	/**
	 * Battery fraction from 0 to 1, level times 0.01; it drives every estimate and the weights of
	 * both battery bars.
	 */
	float percent;
	int level;
	boolean isCharging;
	int tab;
	/**
	 * Slider position from 0 to 100; update_percentage turns it into a bonus for the
	 * screen-dependent estimates, so 100 adds nothing and 0 adds the most.
	 */
	int brightness_number;
	ActivityManager am;
	/**
	 * Running processes captured on the UI thread by update_apps or update_processes; getPid and
	 * getAppName read it from the worker threads, so one of those refreshes must run before them.
	 */
	List process_snapshot;
	/**
	 * Pids whose rows are left out of both lists once their button was pressed or kill_all ran;
	 * onResume empties it, so those pids can appear again on the next refresh.
	 */
	List<Integer> hide;
	PackageManager pm;
	LinearLayout cached_apps_container;
	LinearLayout cached_tasks_container;
	/**
	 * Scroll offset of tasks_scroll saved before a list is cleared, and restored after the rows
	 * are rebuilt, clamped to the view's height.
	 */
	int scroll_y = 0;
	Boolean running;

	private Handler mHandler = new Handler();

	String current_page = "";

	/**
	 * Rows last shown by update_apps, each holding label, memory text, percent and pid in that
	 * order; the UI thread replaces the whole list and kill_all reads it.
	 */
	ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

	/**
	 * Kills each pid in data and hides it, then rebuilds the list; a row whose pid fails to parse
	 * or whose kill throws is skipped silently. Rows already hidden are still in data, so their
	 * pids are killed and added to hide again.
	 */
	public void kill_all(View v) {
		for (int i = 0; i < data.size(); i++) {
			try {
				int pid = Integer.parseInt(data.get(i).get(3));
				android.os.Process.killProcess(pid);
				hide.add(pid);
			} catch (Exception e) {
			}
		}
		update_apps();

	}

	/**
	 * This searches process_snapshot, taken by the last update_apps or update_processes, so
	 * one of them must have run first. It returns 0 when no process with an installed application
	 * has that name.
	 */
	private int getPid(String appName) {
		Iterator i = process_snapshot.iterator();
		PackageManager pm = this.getPackageManager();
		RunningAppProcessInfo info;
		while (i.hasNext()) {
			info = (RunningAppProcessInfo) i.next();
			try {
				if (info.processName.equals(appName)) {
					// Only processes with a resolvable application count
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					return info.pid;
				}
			} catch (Exception e) {
			}

		}
		return 0;
	}

	/**
	 * Returns the process name for pID from process_snapshot, or an empty string if nothing
	 * matches. A match counts only when the package manager resolves that name as an installed
	 * application, because otherwise the label lookup throws before the assignment; if several
	 * entries matched, the last one would win.
	 */
	private String getAppName(int pID) {
		String processName = "";
		Iterator i = process_snapshot.iterator();
		RunningAppProcessInfo info;
		while (i.hasNext()) {
			info = (RunningAppProcessInfo) i.next();
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
				}

			} catch (Exception e) {
			}

		}
		return processName;
	}

	public void start_service() {
		Intent starter = new Intent(this, myservice.class);
		startService(starter);

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		running = true;
		// hide must exist before either list renders, since both call hide.contains on the UI
		// thread.
		hide = new ArrayList<Integer>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_main);
		Installation.id(this);
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.mainflipper);
		flipper.setDrawingCacheEnabled(true);
		start_service();
		am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// tab1 runs update_percentage before any battery broadcast arrives, so the first labels
		// use percent 0 and brightness_number 0 and read 0:00; the battery receiver registered
		// below replaces them.
		tab1(new View(this));
		int number = 50;
		try {
			// The system value runs from 0 to 255 and is scaled to the 0 to 100 slider: 128 gives
			// 128 / 255 * 100 = 50.2, truncated to 50. If the setting is missing, number keeps its
			// default of 50.
			number = (int) ((float) Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255 * 100);
		} catch (SettingNotFoundException e1) {
		}
		if (number < 0) {

			number = 50;
		}
		brightness_number = number;

		SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
		seek.setMax(100);
		seek.setProgress(number);
		OnSeekBarChangeListener seekbarlistener = new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A manual slider change departs from any preset, so the preset button is
				// relabelled Custom before the final value is applied and the estimates are
				// refreshed.
				Button b = (Button) findViewById(R.id.ToggleButton);
				b.setText("Custom");
				update_brightness();
				update_percentage();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// While dragging, only progress 1, 100 and multiples of 3 write the brightness, so
				// a drag from 0 to 10 writes at 0, 3, 6 and 9. fromUser is not checked, so
				// show_toggle's setProgress(1) and setProgress(100) also write here.
				if (progress == 100 || progress == 1 || progress % 3 == 0)
					update_brightness();
			}
		};
		seek.setOnSeekBarChangeListener(seekbarlistener);

		IntentFilter powerConnectedFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		IntentFilter powerDisconnectedFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		// Only a starting value; the battery receiver overwrites it as soon as the current battery
		// state is delivered.
		isCharging = true;
		tab = 0;
		// Each unregister throws when its receiver is not registered, as on a first creation; the
		// first failure ends the block and is ignored, and all three receivers are then
		// registered.
		try {
			unregisterReceiver(mBatInfoReceiver);
			unregisterReceiver(mPowerConnectedReceiver);
			unregisterReceiver(mPowerDisconnectedReceiver);
		} catch (Exception e) {
		}
		try {
			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level straight
			// away instead of waiting for the next change.
			registerReceiver(mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(mPowerConnectedReceiver, powerConnectedFilter);
			registerReceiver(mPowerDisconnectedReceiver, powerDisconnectedFilter);
		} catch (Exception e) {
		}

		BufferedReader reader = null;
		String path = "/proc/meminfo";
		String text = "";
		String[] vals = null;
		long initial_memory = 0;
		long free_memory = 0;
		// The code takes the first two lines of /proc/meminfo as MemTotal and MemFree in kB. Each
		// line is appended after a space, so splitting on whitespace gives a leading empty token:
		// " MemTotal: 2000000 kB MemFree: 500000 kB" splits into "", "MemTotal:", "2000000", "kB",
		// "MemFree:", "500000", "kB", which puts the two numbers at indexes 2 and 5.
		try {
			FileReader fReader = new FileReader(path);
			reader = new BufferedReader(fReader, 8192);
			int x = 0;
			while (x < 2) {
				text = text + " " + reader.readLine();
				x++;
			}

			vals = text.split("\\s+");

			initial_memory = Integer.valueOf(vals[2]).intValue();
			free_memory = Integer.valueOf(vals[5]).intValue();
			reader.close();
		} catch (IOException ex) {
		}

		// With those numbers memory is 2000000 - 500000 = 1500000 kB; if the file cannot be read,
		// both stay 0 and so does memory.
		memory = initial_memory - free_memory;
		// memory is set before both refreshes start, because their rows divide by it.
		update_processes();
		update_apps();
	}

	/**
	 * Child 1 of ChargeFlip is shown while charging or full, and child 0 otherwise.
	 */
	public void update_charge_status() {
		ViewFlipper flip = (ViewFlipper) findViewById(R.id.ChargeFlip);
		if (isCharging) {
			flip.setDisplayedChild(1);
		} else
			flip.setDisplayedChild(0);
	}

	/**
	 * Pushes the checkbox state to the Wi-Fi radio; any failure is ignored and the checkbox is not
	 * reverted.
	 */
	public void update_wifi() {
		CheckBox c = (CheckBox) findViewById(R.id.toggleWiFi);
		boolean status = c.isChecked();
		try {

			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(status);

		} catch (Exception e) {

		}
	}

	/**
	 * With no adapter, getDefaultAdapter returns null and the call throws inside the try, so
	 * nothing changes.
	 */
	public void update_bluetooth() {
		CheckBox c = (CheckBox) findViewById(R.id.toggleBluetooth);
		try {

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (c.isChecked()) {
				mBluetoothAdapter.enable();
			} else
				mBluetoothAdapter.disable();

		} catch (Exception e) {

		}
	}

	public void update_gps() {
		// GPS cannot be switched here, so the location settings screen is opened instead.
		// onActivityResult then reads the real state back into the checkbox.
		Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(myIntent, 1);

	}

	/**
	 * Reads the ConnectivityManager's private mService field by reflection and invokes
	 * setMobileDataEnabled(boolean) on it with the checkbox state. If the field or method is
	 * missing or the call is refused, the exception is swallowed and the checkbox keeps its new
	 * value anyway.
	 */
	public void update_data() {
		CheckBox c = (CheckBox) findViewById(R.id.toggleData);
		boolean status = c.isChecked();
		try {
			ConnectivityManager conman = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class conmanClass = Class.forName(conman.getClass().getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, status);
		} catch (Exception e) {

		}
	}

	/**
	 * Progress 40 writes 0.4 * 255 = 102 to the system setting and 0.4 to this window; progress 2
	 * writes 5 system-wide, but the window is held at the 0.05 floor. Callers run
	 * update_percentage afterwards when the estimates should follow the new brightness_number.
	 */
	public void update_brightness() {

		SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
		int brightness = (int) ((seek.getProgress() / 100.0f) * 255.0f);

		float window_brightness = seek.getProgress() / 100.0f;
		if (window_brightness < 0.05f)
			window_brightness = 0.05f;
		brightness_number = seek.getProgress();
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, brightness);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = window_brightness;
		getWindow().setAttributes(lp);
	}

	private BroadcastReceiver mPowerConnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (running) {
				// Power connected comes without a status extra, so charging is the default.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_CHARGING);
				isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				update_charge_status();
			}
		}
	};

	private BroadcastReceiver mPowerDisconnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			if (running) {
				// With no status extra, the default of -1 makes isCharging false.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						-1);

				isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				update_charge_status();
			}
		}
	};

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			if (running) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						-1);

				isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				update_charge_status();

				// A missing level gives 0; percent assumes a 0 to 100 scale, so level 73 gives
				// 0.73.
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				percent = level * 0.01f;

				update_percentage();
			}
		}
	};

	/**
	 * The average is 24.2 hours at full charge, scaled by percent. Talk and audio are fixed shares
	 * of it, while Wi-Fi, 3G and video add 0.08 * perc * average, a bonus that grows as the slider
	 * goes down.
	 */
	public void update_percentage() {
		float percent2 = percent;

		float perc = (100 - brightness_number) / 100.0f;
		// At 50% with the slider at 40: average 12.1 h, perc 0.6, talk 12.1 * 0.33 = 3.99 h, Wi-Fi
		// 3.63 + 0.58 = 4.21 h.
		float avg_percent = 24.2f * percent2;
		float talk_remaining = (float) ((avg_percent) * 0.33);
		float wifi_remaining = (float) ((avg_percent) * 0.30)
				+ (float) (0.08 * perc * avg_percent);
		float threeg_remaining = (float) ((avg_percent) * 0.26)
				+ (float) (0.08 * perc * avg_percent);
		float audio_remaining = (float) ((avg_percent) * 0.32);
		float video_remaining = (float) ((avg_percent) * 0.18)
				+ (float) (0.08 * perc * avg_percent);

		// Hours are the whole part and minutes are the fraction times 60, truncated, so 3.99 h
		// shows as 3:59 and 4.21 h as 4:12.
		int avg_hours = (int) (avg_percent);
		int avg_minutes = (int) ((avg_percent % 1) * 60);
		String temp = String.valueOf(avg_hours);
		String temp2 = String.format("%02d", avg_minutes);
		remaining = temp + ":" + temp2;

		// The average light compares the float value (over 10 is blue, over 16 is green), while
		// the other lights compare whole hours.
		avg_light = R.drawable.statusyellow;
		if (avg_percent > 10)
			avg_light = R.drawable.statusblue;
		if (avg_percent > 16)
			avg_light = R.drawable.statusgreen;

		int talk_hours = (int) (talk_remaining);
		int talk_minutes = (int) ((talk_remaining % 1) * 60);
		temp = String.valueOf(talk_hours);
		temp2 = String.format("%02d", talk_minutes);
		this.talk_remaining = temp + ":" + temp2;
		talk_light = R.drawable.statusyellow;
		// Talk at 3.99 h has talk_hours 3, which is not over 3, so it stays yellow.
		if (talk_hours > 3)
			talk_light = R.drawable.statusblue;
		if (talk_hours > 6)
			talk_light = R.drawable.statusgreen;

		int wifi_hours = (int) (wifi_remaining);
		int wifi_minutes = (int) ((wifi_remaining % 1) * 60);
		temp = String.valueOf(wifi_hours);
		temp2 = String.format("%02d", wifi_minutes);
		this.wifi_remaining = temp + ":" + temp2;
		wifi_light = R.drawable.statusyellow;
		// Wi-Fi at 4.21 h has wifi_hours 4, which passes 2 but not 4, so it is blue.
		if (wifi_hours > 2)
			wifi_light = R.drawable.statusblue;
		if (wifi_hours > 4)
			wifi_light = R.drawable.statusgreen;

		int threeg_hours = (int) (threeg_remaining);
		int threeg_minutes = (int) ((threeg_remaining % 1) * 60);
		temp = String.valueOf(threeg_hours);
		temp2 = String.format("%02d", threeg_minutes);
		this.threeg_remaining = temp + ":" + temp2;
		threeg_light = R.drawable.statusyellow;
		if (threeg_hours > 2)
			threeg_light = R.drawable.statusblue;
		if (threeg_hours > 4)
			threeg_light = R.drawable.statusgreen;

		int audio_hours = (int) (audio_remaining);
		int audio_minutes = (int) ((audio_remaining % 1) * 60);
		temp = String.valueOf(audio_hours);
		temp2 = String.format("%02d", audio_minutes);
		this.audio_remaining = temp + ":" + temp2;
		audio_light = R.drawable.statusyellow;
		if (audio_hours > 3)
			audio_light = R.drawable.statusblue;
		if (audio_hours > 6)
			audio_light = R.drawable.statusgreen;

		int video_hours = (int) (video_remaining);
		int video_minutes = (int) ((video_remaining % 1) * 60);
		temp = String.valueOf(video_hours);
		temp2 = String.format("%02d", video_minutes);
		this.video_remaining = temp + ":" + temp2;
		video_light = R.drawable.statusyellow;
		if (video_hours > 2)
			video_light = R.drawable.statusblue;
		if (video_hours > 4)
			video_light = R.drawable.statusgreen;

		// percent2 becomes 1 - percent, so the filled and empty parts share their row by weight,
		// for example 0.3 and 0.7 at 30%.
		percent2 = percent2 * -1;

		percent2 += 1.0;

		LinearLayout lay = (LinearLayout) findViewById(R.id.BatteryPercent);
		LinearLayout lay2 = (LinearLayout) findViewById(R.id.BatteryPercent2);

		// A width of 0 lets the weights alone split the row.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, percent);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, percent2);

		lay.setLayoutParams(param);
		lay2.setLayoutParams(param2);

		// Rounded rather than truncated, so a float product just under a whole percent still shows
		// the level.
		int number = Math.round(percent * 100);
		TextView mylabel = (TextView) findViewById(R.id.Percent);
		String text = String.valueOf(number);
		mylabel.setText(text + "%");

		update_charge_status();

		// The same bar and label are repeated on a second pair of views.
		lay = (LinearLayout) findViewById(R.id.BatteryPercent3);
		lay2 = (LinearLayout) findViewById(R.id.BatteryPercent4);

		param = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, percent);
		param2 = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, percent2);

		lay.setLayoutParams(param);
		lay2.setLayoutParams(param2);

		number = Math.round(percent * 100);
		mylabel = (TextView) findViewById(R.id.Percent2);
		text = String.valueOf(number);
		mylabel.setText(text + "%");

		ImageView iv = (ImageView) findViewById(R.id.avgicon);

		iv.setBackgroundResource(avg_light);
		iv = (ImageView) findViewById(R.id.talkicon);
		iv.setBackgroundResource(talk_light);
		iv = (ImageView) findViewById(R.id.wifiicon);
		iv.setBackgroundResource(wifi_light);
		iv = (ImageView) findViewById(R.id.threegicon);
		iv.setBackgroundResource(threeg_light);
		iv = (ImageView) findViewById(R.id.audioicon);
		iv.setBackgroundResource(audio_light);
		iv = (ImageView) findViewById(R.id.videoicon);
		iv.setBackgroundResource(video_light);
		TextView tv = (TextView) findViewById(R.id.chargeTime);
		tv.setText(remaining);
		tv = (TextView) findViewById(R.id.talktime);
		tv.setText(this.talk_remaining);
		tv = (TextView) findViewById(R.id.wifitime);
		tv.setText(this.wifi_remaining);
		tv = (TextView) findViewById(R.id.audiotime);
		tv.setText(this.audio_remaining);
		tv = (TextView) findViewById(R.id.threegtime);
		tv.setText(this.threeg_remaining);
		tv = (TextView) findViewById(R.id.videotime);
		tv.setText(this.video_remaining);
	}

	/**
	 * Shows the first page, refreshes the estimates and reads the real radio states back into the
	 * four checkboxes.
	 */
	public void tab1(View v) {
		tab = 0;
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.mainflipper);
		vf.setDisplayedChild(0);

		update_percentage();

		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// The box is checked only while Wi-Fi is connected, so Wi-Fi that is on but not connected
		// shows unchecked.
		if (mWifi.isConnected()) {
			CheckBox c = (CheckBox) findViewById(R.id.toggleWiFi);
			c.setChecked(true);
		} else {
			CheckBox c = (CheckBox) findViewById(R.id.toggleWiFi);
			c.setChecked(false);
		}

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Without an adapter, the box is disabled so it cannot be toggled.
		if (mBluetoothAdapter == null) {
			CheckBox c = (CheckBox) findViewById(R.id.toggleBluetooth);
			c.setEnabled(false);
			c.setChecked(false);
		} else {

			if (mBluetoothAdapter.isEnabled()) {
				CheckBox c = (CheckBox) findViewById(R.id.toggleBluetooth);
				c.setChecked(true);
			} else {
				CheckBox c = (CheckBox) findViewById(R.id.toggleBluetooth);
				c.setChecked(false);
			}
		}
		// status starts true, so any exception below, such as no mobile network info or no reason
		// string, leaves the box checked.
		boolean status = true;
		ConnectivityManager conMan = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Data counts as off only when mobile is disconnected with the reason "dataDisabled".
			NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info.getState() == NetworkInfo.State.DISCONNECTED
					&& info.getReason().equals("dataDisabled"))
				status = false;
		} catch (Exception e) {

		}
		if (status) {
			CheckBox c = (CheckBox) findViewById(R.id.toggleData);
			c.setChecked(true);
		} else {
			CheckBox c = (CheckBox) findViewById(R.id.toggleData);
			c.setChecked(false);
		}

		status = false;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				status = true;
			} else
				status = false;
		} catch (Exception e) {

		}

		CheckBox c = (CheckBox) findViewById(R.id.toggleGPS);
		c.setChecked(status);
	}

	/**
	 * Only switches mainflipper to page 1 without refreshing anything; tab3 and tab4 do the same
	 * for pages 2 and 3.
	 */
	public void tab2(View v) {
		tab = 1;
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.mainflipper);
		vf.setDisplayedChild(1);
	}
	
	public void tab3(View v) {
		tab = 2;
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.mainflipper);
		vf.setDisplayedChild(2);
	}
	
	public void tab4(View v) {
		tab = 3;
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.mainflipper);
		vf.setDisplayedChild(3);
	}

	/**
	 * Flips the Wi-Fi box itself before applying it, then marks the preset Custom; check1c only
	 * applies the box's current state and leaves the preset label as it is.
	 */
	public void check1(View v) {
		CheckBox c = (CheckBox) findViewById(R.id.toggleWiFi);
		if (c.isChecked())
			c.setChecked(false);
		else
			c.setChecked(true);
		update_wifi();

		Button b = (Button) findViewById(R.id.ToggleButton);
		b.setText("Custom");
	}

	public void check1c(View v) {
		update_wifi();
	}

	/**
	 * Same pattern as check1 for Bluetooth, with check2c as the apply-only variant.
	 */
	public void check2(View v) {
		CheckBox c = (CheckBox) findViewById(R.id.toggleBluetooth);
		if (c.isChecked()) {
			c.setChecked(false);
		} else {
			c.setChecked(true);
		}
		update_bluetooth();

		Button b = (Button) findViewById(R.id.ToggleButton);
		b.setText("Custom");

	}

	public void check2c(View v) {
		update_bluetooth();
	}

	/**
	 * Same pattern as check1 for mobile data, with check3c as the apply-only variant.
	 */
	public void check3(View v) {
		CheckBox c = (CheckBox) findViewById(R.id.toggleData);
		if (c.isChecked()) {
			c.setChecked(false);
		} else {
			c.setChecked(true);
		}
		update_data();

		Button b = (Button) findViewById(R.id.ToggleButton);
		b.setText("Custom");

	}

	public void check3c(View v) {
		update_data();
	}

	/**
	 * Opens the location settings without flipping the GPS box; onActivityResult sets the box from
	 * the real state on return.
	 */
	public void check4(View v) {
		update_gps();
		Button b = (Button) findViewById(R.id.ToggleButton);
		b.setText("Custom");

	}

	/**
	 * The flip is temporary, because onActivityResult overwrites the box with the real GPS state
	 * once the settings screen returns.
	 */
	public void check4c(View v) {
		CheckBox c = (CheckBox) findViewById(R.id.toggleGPS);
		if (c.isChecked()) {
			c.setChecked(false);
		} else {
			c.setChecked(true);
		}
		update_gps();
	}

	public void show_toggle(View v) {
		final CharSequence[] items = { "Custom", "Power Saver", "Maxed Out" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a color");

		// The current button label picks the preselected item; a label matching none of the three
		// leaves item 0.
		int selected = 0;
		Button b = (Button) findViewById(R.id.ToggleButton);
		String sel = b.getText().toString();
		if (sel.equals("Custom")) {
			selected = 0;
		}
		if (sel.equals("Power Saver")) {
			selected = 1;
		}
		if (sel.equals("Maxed Out")) {
			selected = 2;
		}

		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Custom only relabels the button and changes no setting.
				if (item == 0) {
					Button b = (Button) findViewById(R.id.ToggleButton);
					b.setText("Custom");
					dialog.dismiss();
				} else {
					// Power Saver clears Wi-Fi, data and Bluetooth and sets the slider to 1, which
					// writes 0.01 * 255 = 2 to the system and the 0.05 floor to the window; GPS is
					// not touched by either preset.
					if (item == 1) {

						Button b = (Button) findViewById(R.id.ToggleButton);
						b.setText("Power Saver");
						CheckBox a = (CheckBox) findViewById(R.id.toggleWiFi);
						a.setChecked(false);
						a = (CheckBox) findViewById(R.id.toggleData);
						a.setChecked(false);
						a = (CheckBox) findViewById(R.id.toggleBluetooth);
						a.setChecked(false);
						SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
						seek.setProgress(1);
					}
					if (item == 2) {
						Button b = (Button) findViewById(R.id.ToggleButton);
						b.setText("Maxed Out");
						CheckBox a = (CheckBox) findViewById(R.id.toggleWiFi);
						a.setChecked(true);
						a = (CheckBox) findViewById(R.id.toggleData);
						a.setChecked(true);
						a = (CheckBox) findViewById(R.id.toggleBluetooth);
						a.setChecked(true);
						SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
						seek.setProgress(100);
					}
					// The checkboxes were only set above, and these calls push them to the system;
					// update_brightness runs before update_percentage so the estimates use the new
					// brightness_number.
					update_brightness();
					update_percentage();
					update_wifi();
					update_bluetooth();
					update_data();
					dialog.cancel();
				}

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void refresh_tasks() {
	}

	public void update_tasks() {
	}

	/**
	 * Clears the visible rows at once; update_apps clears them again and rebuilds them from a new
	 * snapshot.
	 */
	public void refresh_apps_click(View v) {

		LinearLayout uicontainer = (LinearLayout) findViewById(R.id.tasks_container);
		uicontainer.removeAllViews();
		update_apps();

	}

	public void refresh_processes_click(View v) {

		LinearLayout uicontainer = (LinearLayout) findViewById(R.id.tasks_container2);
		uicontainer.removeAllViews();
		update_processes();

	}

	@SuppressWarnings("deprecation")
	public void update_apps() {

		ScrollView sv = (ScrollView) findViewById(R.id.tasks_scroll);
		scroll_y = sv.getScrollY();

		LinearLayout uicontainer = (LinearLayout) findViewById(R.id.tasks_container);
		uicontainer.removeAllViews();

		// The process snapshot and task list are taken on the UI thread before the worker starts;
		// the worker only reads them.
		process_snapshot = am.getRunningAppProcesses();
		pm = this.getPackageManager();

		final ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> recentTasks = mgr.getRunningTasks(Integer.MAX_VALUE);
		final PackageManager pm = getPackageManager();

		final BatterySettings settings = this;
		Runnable r = new Runnable() {
			@Override
			public void run() {

				// Each refresh fills its own lists, so overlapping refreshes do not mix rows.
				final ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
				final ArrayList<Drawable> drawables = new ArrayList<Drawable>();

				int i = 0;
				// Each task becomes at most one row. A task is skipped when its process has no
				// resolvable application, when its label contains SimpleBattery, or when any
				// lookup throws.
				while (i < recentTasks.size()) {

					// The task's package name is matched against process names, so a task whose
					// package has no process of that exact name gets pid 0.
					int pid = getPid(recentTasks.get(i).baseActivity.getPackageName());
					int[] pids = { pid };
					Debug.MemoryInfo[] memoryInfo = mgr.getProcessMemoryInfo(pids);
					String appname = getAppName(pid);
					ApplicationInfo appInfo = null;
					String text = "Unnamed";
					// Private dirty memory is in kB, so 20480 kB is shown as 20.00 MB.
					float usage_float = memoryInfo[0].getTotalPrivateDirty();
					String usage = String.format("%.2f MB", usage_float / 1024.0f);

					try {
						appInfo = pm.getApplicationInfo(appname, 0);
						text = (String) pm.getApplicationLabel(appInfo);
						if (text == "Unnamed") {
							i++;
							continue;
						}
						if (text.contains("SimpleBattery")) {
							i++;
							continue;
						}
					} catch (Exception e) {
						i++;
						continue;
					}

					boolean added = false;
					try {
						appInfo = pm.getApplicationInfo(appname, 0);
						Drawable icon = pm.getApplicationIcon(appInfo);
						drawables.add(icon);
						added = true;
					} catch (Exception e) {

					}

					// A null placeholder keeps drawables index-aligned with data when the icon
					// cannot be loaded.
					if (!added)
						drawables.add(null);

					// With 20480 kB used out of a memory of 1500000 kB, the bar gets 20480 /
					// 1500000 * 100 = 1.37, truncated to 1.
					int progress_num = (int) ((usage_float / memory) * 100);
					ArrayList<String> list = new ArrayList<String>();
					list.add(text);
					list.add(usage);
					list.add(progress_num + "");
					list.add(pid + "");
					data.add(list);
					i++;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// kill_all acts on the rows shown last, and only their rows stay.
						settings.data = data;
						uicontainer.removeAllViews();
						LinearLayout container = new LinearLayout(settings);
						container.setOrientation(LinearLayout.VERTICAL);

						LayoutInflater mInflater = LayoutInflater.from(settings);
						int index = 0;
						for (index = 0; index < data.size(); index++) {
							try {
								final Integer pid = Integer.parseInt(data.get(index).get(3));
								// Hidden rows are skipped, but index still advances, so every
								// shown row keeps its own icon.
								if (hide.contains(pid))
									continue;
								View v = mInflater.inflate(R.layout.battery_adapter, null);
								Drawable icon = drawables.get(index);
								ImageView img = (ImageView) v.findViewById(R.id.list_icon);
								img.setImageDrawable(icon);
								String app_name = data.get(index).get(0);
								String app_size = data.get(index).get(1);
								Integer percentage = Integer.parseInt(data
										.get(index).get(2));
								TextView tv = (TextView) v.findViewById(R.id.list_name_2);
								tv.setText(app_name);
								tv = (TextView) v.findViewById(R.id.list_ram);
								tv.setText(app_size);
								ProgressBar bar = (ProgressBar) v.findViewById(R.id.list_progress);
								bar.setMax(100);
								bar.setProgress(percentage);
								Button b = (Button) v.findViewById(R.id.list_button);
								final int pid_num = pid;
								// The button kills this row's pid, hides it and rebuilds the list
								// from a fresh snapshot.
								OnClickListener listener = new OnClickListener() {

									@Override
									public void onClick(View v) {

										android.os.Process.killProcess(pid_num);
										hide.add(pid_num);
										update_apps();
									}
								};
								b.setOnClickListener(listener);
								container.addView(v);
								uicontainer.addView(container);
							} catch (Exception e) {

							}
						}
						final ScrollView sv = (ScrollView) findViewById(R.id.tasks_scroll);
						int height = sv.getHeight();
						// The saved offset is clamped to the view's height before it is restored.
						if (scroll_y > height)
							scroll_y = height;

						final int scroll_y2 = scroll_y;
						// The scroll is posted so it runs after the newly added rows are laid out.
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, scroll_y2);
							}
						});

					}

				});
			}

		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Works like update_apps, but covers every running process instead of tasks, also skips labels
	 * containing Android System, and stores the process name as a fifth row element. Its button
	 * opens the app details screen instead of killing, and its rows are never placed in data, so
	 * kill_all ignores them.
	 */
	public void update_processes() {

		ScrollView sv = (ScrollView) findViewById(R.id.tasks_scroll);
		scroll_y = sv.getScrollY();

		LinearLayout uicontainer = (LinearLayout) findViewById(R.id.tasks_container2);
		uicontainer.removeAllViews();

		process_snapshot = am.getRunningAppProcesses();
		pm = this.getPackageManager();

		final ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final PackageManager pm = getPackageManager();

		// get a list of the running apps
		final List<ActivityManager.RunningAppProcessInfo> processes = mgr
				.getRunningAppProcesses();

		final BatterySettings settings = this;
		Runnable r = new Runnable() {
			@Override
			public void run() {

				// Each refresh fills its own lists, so overlapping refreshes do not mix rows.
				final ArrayList<ArrayList<String>> data2 = new ArrayList<ArrayList<String>>();
				final ArrayList<Drawable> drawables2 = new ArrayList<Drawable>();

				Iterator x = processes.iterator();
				while (x.hasNext()) {
					ActivityManager.RunningAppProcessInfo p = (ActivityManager.RunningAppProcessInfo) (x
							.next());

					int[] pids = { p.pid };
					Debug.MemoryInfo[] memoryInfo = mgr.getProcessMemoryInfo(pids);
					int pid = p.pid;
					String appname = getAppName(pid);
					ApplicationInfo appInfo = null;
					String text = "Unnamed";
					float usage_float = memoryInfo[0].getTotalPrivateDirty();
					String usage = String.format("%.2f MB", usage_float / 1024.0f);

					try {
						appInfo = pm.getApplicationInfo(appname, 0);
						text = (String) pm.getApplicationLabel(appInfo);
						if (text == "Unnamed")
							continue;
						if (text.contains("SimpleBattery"))
							continue;
						if (text.contains("Android System"))
							continue;
					} catch (Exception e) {
						continue;
					}

					boolean added = false;
					try {
						appInfo = pm.getApplicationInfo(appname, 0);
						Drawable icon = pm.getApplicationIcon(appInfo);
						drawables2.add(icon);
						added = true;
					} catch (Exception e) {

					}

					if (!added)
						drawables2.add(null);

					int progress_num = (int) ((usage_float / memory) * 100);
					ArrayList<String> list = new ArrayList<String>();
					list.add(text);
					list.add(usage);
					list.add(progress_num + "");
					list.add(pid + "");
					list.add(appname + "");
					data2.add(list);

				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						uicontainer.removeAllViews();
						LinearLayout container = new LinearLayout(settings);
						container.setOrientation(LinearLayout.VERTICAL);

						LayoutInflater mInflater = LayoutInflater.from(settings);
						int index = 0;
						for (index = 0; index < data2.size(); index++) {
							try {
								final Integer pid = Integer.parseInt(data2.get(index).get(3));
								if (hide.contains(pid))
									continue;
								View v = mInflater.inflate(R.layout.battery_adapter, null);
								Drawable icon = drawables2.get(index);
								ImageView img = (ImageView) v.findViewById(R.id.list_icon);
								img.setImageDrawable(icon);
								String app_name = data2.get(index).get(0);
								String app_size = data2.get(index).get(1);
								// The process name is used as the package name for the app details
								// screen.
								final String package_name = data2.get(index).get(4);
								Integer percentage = Integer.parseInt(data2.get(index).get(2));
								TextView tv = (TextView) v.findViewById(R.id.list_name_2);
								tv.setText(app_name);
								tv = (TextView) v.findViewById(R.id.list_ram);
								tv.setText(app_size);
								ProgressBar bar = (ProgressBar) v.findViewById(R.id.list_progress);
								bar.setMax(100);
								bar.setProgress(percentage);
								Button b = (Button) v.findViewById(R.id.list_button);
								OnClickListener listener = new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The pid is hidden before the details screen opens; if no
										// activity can handle the intent, the exception is
										// ignored.
										hide.add(pid);
										try {
											startActivity(new Intent(
													Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
													Uri.parse("package:" + package_name)));
										} catch (Exception e) {

										}
									}
								};
								b.setOnClickListener(listener);
								container.addView(v);
								uicontainer.addView(container);
							} catch (Exception e) {

							}
						}
						final ScrollView sv = (ScrollView) findViewById(R.id.tasks_scroll);
						int height = sv.getHeight();
						if (scroll_y > height)
							scroll_y = height;

						final int scroll_y2 = scroll_y;
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, scroll_y2);
							}
						});
					}

				});
			}

		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * The GPS box is set from the provider's real state whatever the request code; update_gps is
	 * the only caller shown that starts an activity for a result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean status = false;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				status = true;
			} else
				status = false;
		} catch (Exception e) {

		}

		CheckBox c = (CheckBox) findViewById(R.id.toggleGPS);
		c.setChecked(status);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden pids are forgotten each time the activity resumes, including the return from a
		// details screen, so their rows come back on the next refresh.
		hide.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering mirrors onCreate: the first receiver that is not registered ends the block
		// and the exception is ignored.
		try {
			unregisterReceiver(mBatInfoReceiver);
			unregisterReceiver(mPowerConnectedReceiver);
			unregisterReceiver(mPowerDisconnectedReceiver);
		} catch (Exception e) {
		}
	}
}
