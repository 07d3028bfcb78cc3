package com.telnevia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.stubs.FakeGimbal;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the host does around the app in tests: Bluetooth on, activities started as the system
 * starts them, the main looper run while the app's own threads work, everything torn down after.
 */
public final class TestSupport {
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	private TestSupport() {
	}

	/** Runs the main looper while the app's threads work, until cond holds. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			pass(20);
		}
	}

	/** Lets about ms go by on the app's clock and on its threads. */
	public static void pass(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		started.add(controller);
		return controller;
	}

	/** The activity the given one started last, started in turn. */
	public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return start(cls, next);
	}

	/** MainActivity on a fresh app: Bluetooth on, nothing parsed yet. */
	public static MainActivity startMain() throws Exception {
		Field instance = ParseGimbalCmdUtil.class.getDeclaredField("parseGimbalCmdUtil");
		instance.setAccessible(true);
		instance.set(null, null);
		MainActivity.mState = MainActivity.UART_PROFILE_DISCONNECTED;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return start(MainActivity.class, null).get();
	}

	/** Taps the listed gimbal and waits for the panel MainActivity opens once it is connected. */
	public static ActivityController<RemoteControlPanelActivity> openPanel(MainActivity main, FakeGimbal gimbal) {
		gimbal.advertise(-60);
		ListView list = (ListView) main.findViewById(R.id.new_devices);
		for (int i = 0; i < list.getCount(); i++) {
			if (gimbal.address.equals(((android.bluetooth.BluetoothDevice) list.getItemAtPosition(i)).getAddress())) {
				shadowOf(list).performItemClick(i);
			}
		}
		pass(40);
		return startNext(main, RemoteControlPanelActivity.class);
	}

	/** Stops every activity started, so no thread of theirs outlives the test. */
	public static void finishAll() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> c = started.get(i);
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		started.clear();
		pass(300);
	}

	/**
	 * A finger drag on view: down, ten moves over dy pixels (negative: upwards) in half a second,
	 * held still, up.
	 */
	public static void drag(android.view.View view, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = 20, y = 300;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 800, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
