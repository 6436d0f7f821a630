package com.calnevio.simplebattery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in Robolectric: the sticky battery broadcast of a device
 * (-Dlevel, -Dstatus), then the launcher activity. Prints what the screen shows and writes
 * target/start.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Integer.getInteger reads the -Dlevel system property; 85 if it is unset.
		battery.putExtra("level", Integer.getInteger("level", 85));
		battery.putExtra(BatteryManager.EXTRA_STATUS,
				Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Sent before the activity starts, so registering its receiver returns this sticky intent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		BatterySettings activity = Robolectric.buildActivity(BatterySettings.class).setup().get();
		settle();

		View root = activity.getWindow().getDecorView();
		System.out.println(show(root));
		// The decor view has its size only after setup's layout at the 360×640 dp screen set
		// above.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory and fails if target does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/start.png");
	}

	/** Lets the app's list threads finish, then runs what they posted to the main looper. */
	static void settle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Unnamed threads get names starting with Thread-, so other such threads are waited
			// for too; each wait is capped at 10 seconds.
			if (thread.getName().startsWith("Thread-"))
				thread.join(10000);
		}
		// Runs after the joins so results the threads posted are handled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts, checkboxes and seek bars, a horizontal row on one line. */
	private static String show(View v) {
		// A hidden view prints nothing, and neither do its children.
		if (!v.isShown())
			return "";
		// CheckBox comes before TextView because a CheckBox is also a TextView.
		if (v instanceof CheckBox)
			return ((CheckBox) v).isChecked() ? "[x]" : "[ ]";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		if (v instanceof SeekBar)
			return "seek bar: " + ((SeekBar) v).getProgress();
		if (!(v instanceof ViewGroup))
			return "";
		ViewGroup group = (ViewGroup) v;
		boolean row = group instanceof LinearLayout
				&& ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			String child = show(group.getChildAt(i));
			if (child.isEmpty())
				continue;
			if (out.length() > 0)
				out.append(row ? "  " : "\n");
			out.append(child);
		}
		return out.toString();
	}
}
