/*
 * Drives the BatterySettings activity under Robolectric and checks what it shows and what it
 * changes on the platform. Each test launches the activity through launch(), which also waits for
 * the app's list threads. Tests then feed it sticky battery broadcasts, clicks and seek bar stops.
 * They read back view state, platform settings and shadow records. The helper methods turn views
 * into plain values, so the assertions compare numbers, strings and flags. The expected times and
 * light colours follow from the battery level alone unless a test moves the brightness bar.
 */
package com.calnevio.simplebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BatterySettingsTest {

	/**
	 * Sticky broadcasts, started services and registered receivers are all read from this one
	 * application object, so the helpers and the assertions see the same records.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume; Start.settle() then joins the
	 * app's list threads and drains the main looper, so work they posted has run before a test
	 * asserts.
	 */
	private ActivityController<BatterySettings> launch() throws InterruptedException {
		ActivityController<BatterySettings> controller = Robolectric.buildActivity(BatterySettings.class).setup();
		Start.settle();
		return controller;
	}

	/**
	 * A negative level or status leaves that extra out, which is how the tests send broadcasts
	 * that carry no level or no status. The broadcast is sticky, so a receiver registered later
	 * still gets the last one, and idling the main looper delivers it before this method returns.
	 */
	private void battery(String action, int level, int status) {
		Intent intent = new Intent(action);
		if (level >= 0)
			intent.putExtra("level", level);
		if (status >= 0)
			intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		app.sendStickyBroadcast(intent);
		shadowOf(app.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/**
	 * Compares lights by the drawable resource the background was created from, so an assertion
	 * can name R.drawable.statusblue and the like rather than pixel colours.
	 */
	private static int light(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	private static int page(Activity a) {
		return ((ViewFlipper) a.findViewById(R.id.mainflipper)).getDisplayedChild();
	}

	/**
	 * Clicks the checkbox's parent, the whole row, which is a different path from clicking the box
	 * itself; the tests use both.
	 */
	private static void row(Activity a, int box) {
		((View) a.findViewById(box).getParent()).performClick();
	}

	/**
	 * SeekBar.setProgress does not call onStopTrackingTouch, so the listener is called directly to
	 * run what the activity does when the user lets go of the bar.
	 */
	private static void brightness(Activity a, int progress) {
		SeekBar seek = a.findViewById(R.id.seekBar1);
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	@Test
	public void startOpensMainScreenRecordsInstallationAndStartsService() throws Exception {
		BatterySettings a = launch().get();
		// Page 0 of the main flipper is where the activity opens, a non-null id means the start
		// wrote an install_log row, and the started service must be myservice.
		assertEquals(0, page(a));
		assertNotNull(Installation.id(a));
		assertEquals(myservice.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void batteryBroadcastSetsLabelsBarsAndEstimates() throws Exception {
		BatterySettings a = launch().get();
		// Level 50 gives an average of 12:06, that is 12.1 hours, so each percent is worth 0.242
		// hours; the same level gives 3:59 of talk and 3:52 of audio.
		battery(Intent.ACTION_BATTERY_CHANGED, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("50%", text(a, R.id.Percent));
		assertEquals("50%", text(a, R.id.Percent2));
		// Both bars are sized by layout weight, and 50% becomes a weight of 0.5.
		assertEquals(0.5f, ((LinearLayout.LayoutParams) a.findViewById(R.id.BatteryPercent).getLayoutParams()).weight, 0.001f);
		assertEquals(0.5f, ((LinearLayout.LayoutParams) a.findViewById(R.id.BatteryPercent4).getLayoutParams()).weight, 0.001f);
		assertEquals("12:06", text(a, R.id.chargeTime));
		assertEquals("3:59", text(a, R.id.talktime));
		assertEquals("3:52", text(a, R.id.audiotime));
		// 12.1 hours on average is blue; 3:59 of talk counts as 3 whole hours and stays yellow.
		assertEquals(R.drawable.statusblue, light(a, R.id.avgicon));
		assertEquals(R.drawable.statusyellow, light(a, R.id.talkicon));
		assertEquals(R.drawable.statusblue, light(a, R.id.wifiicon));
	}

	@Test
	public void lightsChangeColourAboveEachThreshold() throws Exception {
		BatterySettings a = launch().get();
		// Level 41 gives 41 x 0.242 = 9.92 hours and stays yellow, while level 42 gives 10.16 and
		// turns blue, so the average light changes at 10 hours.
		battery(Intent.ACTION_BATTERY_CHANGED, 41, 0); // 9.9 h on average
		assertEquals(R.drawable.statusyellow, light(a, R.id.avgicon));
		battery(Intent.ACTION_BATTERY_CHANGED, 42, 0); // 10.2 h
		assertEquals(R.drawable.statusblue, light(a, R.id.avgicon));
		// At 66 the average is 66 x 0.242 = 15.97 hours and stays blue; at 67 it is 16.21 and
		// turns green, so green starts at 16 hours.
		battery(Intent.ACTION_BATTERY_CHANGED, 66, 0); // 15.97 h
		assertEquals(R.drawable.statusblue, light(a, R.id.avgicon));
		battery(Intent.ACTION_BATTERY_CHANGED, 67, 0); // 16.2 h; talk 5:21, Wi-Fi 6:02 at brightness 50
		assertEquals(R.drawable.statusgreen, light(a, R.id.avgicon));
		// Five whole hours of talk is blue where three was yellow in the test above, and Wi-Fi
		// crosses from blue into green between level 50 and level 67.
		assertEquals(R.drawable.statusblue, light(a, R.id.talkicon));
		assertEquals(R.drawable.statusgreen, light(a, R.id.wifiicon));
		// A broadcast with no level extra is read as 0%, and the estimates drop to 0:00 rather
		// than keeping the last value.
		battery(Intent.ACTION_BATTERY_CHANGED, -1, 0);
		assertEquals("0%", text(a, R.id.Percent));
		assertEquals("0:00", text(a, R.id.chargeTime));
	}

	@Test
	public void chargingIndicatorFollowsStatus() throws Exception {
		BatterySettings a = launch().get();
		// Child 0 of ChargeFlip is shown when not charging and child 1 when charging.
		ViewFlipper flip = a.findViewById(R.id.ChargeFlip);
		battery(Intent.ACTION_POWER_DISCONNECTED, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(0, flip.getDisplayedChild());
		battery(Intent.ACTION_POWER_CONNECTED, 80, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(1, flip.getDisplayedChild());
		// With no extras, power disconnected shows child 0 and power connected shows child 1, so
		// the test expects the action alone to decide when no status is given.
		battery(Intent.ACTION_POWER_DISCONNECTED, -1, -1);
		assertEquals(0, flip.getDisplayedChild());
		// The system sends power connected with no extras.
		battery(Intent.ACTION_POWER_CONNECTED, -1, -1);
		assertEquals(1, flip.getDisplayedChild());
		// A battery-changed broadcast decides by its status: NOT_CHARGING shows child 0, and FULL
		// counts as charging and shows child 1.
		battery(Intent.ACTION_BATTERY_CHANGED, 80, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		assertEquals(0, flip.getDisplayedChild());
		battery(Intent.ACTION_BATTERY_CHANGED, 100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(1, flip.getDisplayedChild());
	}

	@Test
	public void batteryDisplayWorksAfterLeavingAndReturning() throws Exception {
		ActivityController<BatterySettings> controller = launch();
		battery(Intent.ACTION_BATTERY_CHANGED, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Going through stop and restart checks that the display still takes battery broadcasts
		// after the activity has been stopped and restarted, both for the label and for the
		// charging view.
		controller.pause().stop().restart().start().resume();
		battery(Intent.ACTION_BATTERY_CHANGED, 80, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("80%", text(controller.get(), R.id.Percent));
		assertEquals(1, ((ViewFlipper) controller.get().findViewById(R.id.ChargeFlip)).getDisplayedChild());
	}

	@Test
	public void tabsShowPagesAndTab1ReadsRadios() throws Exception {
		BatterySettings a = launch().get();
		// The tab bar is the first child of the flipper's parent, and its children are in the same
		// order as the flipper pages.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.mainflipper).getParent()).getChildAt(0);
		// Counting down from 3 makes every click change the page, since the activity opens on page
		// 0; a first click on tab 0 would pass even if it did nothing.
		for (int i = 3; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			assertEquals(i, page(a));
		}
		// Wi-Fi connected, Bluetooth on and GPS off are set after the activity has started, so the
		// boxes can only match them if tab1 reads the radios again.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		a.tab1(null);
		assertTrue(checked(a, R.id.toggleWiFi));
		assertTrue(checked(a, R.id.toggleBluetooth));
		assertFalse(checked(a, R.id.toggleGPS));
	}

	@Test
	public void mobileDataBoxShowsWhetherDataIsOn() throws Exception {
		BatterySettings a = launch().get();
		// The box starts checked before any mobile network info is set by the test.
		assertTrue(checked(a, R.id.toggleData));
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// The disconnected mobile network is given the reason dataDisabled, and after tab1 the box
		// must show unchecked.
		ReflectionHelpers.setField(off, "mReason", "dataDisabled");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, off);
		a.tab1(null);
		assertFalse(checked(a, R.id.toggleData));
	}

	@Test
	public void switchesFlipBoxesAndApplyThem() throws Exception {
		// Wi-Fi is switched off before launch so that the first row click has to turn it on.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		BatterySettings a = launch().get();
		Button preset = a.findViewById(R.id.ToggleButton);
		// A preset label is replaced by Custom once a switch is changed by hand; Maxed Out is set
		// here only so the change can be seen.
		preset.setText("Maxed Out");
		row(a, R.id.toggleWiFi);
		assertTrue(checked(a, R.id.toggleWiFi));
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Custom", preset.getText().toString());
		// Clicking the box itself, not the row, must also apply the change, here turning Wi-Fi
		// back off.
		a.findViewById(R.id.toggleWiFi).performClick();
		assertFalse(wifi.isWifiEnabled());

		row(a, R.id.toggleBluetooth);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		a.findViewById(R.id.toggleBluetooth).performClick();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// The data check compares only the checkbox, from whatever state it started in: the row
		// flips it and the box flips it back.
		boolean data = checked(a, R.id.toggleData);
		row(a, R.id.toggleData);
		assertEquals(!data, checked(a, R.id.toggleData));
		a.findViewById(R.id.toggleData).performClick();
		assertEquals(data, checked(a, R.id.toggleData));
	}

	@Test
	public void bluetoothBoxDisabledWithoutAdapter() throws Exception {
		// With Bluetooth reported as unsupported, the box is expected to be disabled and
		// unchecked.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BatterySettings a = launch().get();
		assertFalse(a.findViewById(R.id.toggleBluetooth).isEnabled());
		assertFalse(checked(a, R.id.toggleBluetooth));
	}

	@Test
	public void gpsOpensSettingsAndShowsStateOnReturn() throws Exception {
		BatterySettings a = launch().get();
		ShadowActivity shadow = shadowOf(a);
		// The GPS row opens the location settings for a result with request code 1 instead of
		// switching anything itself.
		row(a, R.id.toggleGPS);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		assertEquals(1, started.requestCode);
		// GPS is turned off while the settings screen would be open; clicking the box starts the
		// same screen again, and returning its result must leave the box unchecked.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		a.findViewById(R.id.toggleGPS).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertFalse(checked(a, R.id.toggleGPS));
	}

	@Test
	public void brightnessIsRescaledBothWaysAndChangesEstimates() throws Exception {
		// The system brightness runs from 0 to 255 and the bar from 0 to 100: 204 / 255 = 0.8, so
		// the bar opens at 80.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
		BatterySettings a = launch().get();
		assertEquals(80, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
		battery(Intent.ACTION_BATTERY_CHANGED, 50, 0);
		// Going back, 20% of 255 is 51 for the system setting, and the window brightness is set to
		// 0.2.
		brightness(a, 20);
		assertEquals(51, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		// At the top of the bar, Wi-Fi gives 3:37 at level 50.
		brightness(a, 100);
		assertEquals("3:37", text(a, R.id.wifitime));
		// Bar 0 writes 0 to the system setting, yet the window brightness becomes 0.05.
		brightness(a, 0);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0.05f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		// At brightness 0, Wi-Fi, 3G and video gain 8% of the average; talk does not.
		assertEquals("4:35", text(a, R.id.wifitime));
		assertEquals("4:06", text(a, R.id.threegtime));
		assertEquals("3:08", text(a, R.id.videotime));
		assertEquals("3:59", text(a, R.id.talktime));
	}

	@Test
	public void profilesSetSwitchesAndBrightness() throws Exception {
		BatterySettings a = launch().get();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Button preset = a.findViewById(R.id.ToggleButton);
		// Item 1 of the preset dialog is Power Saver: every switch off and the bar at 1, with
		// Wi-Fi also turned off on the platform.
		preset.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Power Saver", preset.getText().toString());
		assertFalse(checked(a, R.id.toggleWiFi) || checked(a, R.id.toggleData) || checked(a, R.id.toggleBluetooth));
		assertEquals(1, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
		assertFalse(wifi.isWifiEnabled());

		// Item 2 is Maxed Out: every switch on, system brightness at the full 255, and Wi-Fi and
		// Bluetooth enabled.
		preset.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Maxed Out", preset.getText().toString());
		assertTrue(checked(a, R.id.toggleWiFi) && checked(a, R.id.toggleData) && checked(a, R.id.toggleBluetooth));
		assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// Item 0, Custom, only renames the preset: the switches and the bar keep what Maxed Out
		// gave them, Wi-Fi on and the bar at 100.
		preset.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		assertEquals("Custom", preset.getText().toString());
		assertTrue(checked(a, R.id.toggleWiFi) && wifi.isWifiEnabled());
		assertEquals(100, ((SeekBar) a.findViewById(R.id.seekBar1)).getProgress());
	}

	@Test
	public void leavingUnregistersReceivers() throws Exception {
		ActivityController<BatterySettings> controller = launch();
		// Counted after launch, so the difference measures only what destroy removes: the activity
		// must unregister exactly three receivers.
		int before = shadowOf(app).getRegisteredReceivers().size();
		controller.pause().stop().destroy();
		assertEquals(before - 3, shadowOf(app).getRegisteredReceivers().size());
	}
}
