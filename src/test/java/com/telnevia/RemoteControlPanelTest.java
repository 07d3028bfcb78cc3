/*
 * Exercises the remote-control panel's joystick, mode buttons and battery icon against a
 * FakeGimbal, reading back the frames it recorded by id: 0x10 for the joystick, 0x40 for mode
 * commands. open starts the panel and gives the joystick surface a size through the SurfaceHost
 * shadow. drag and sentAfter synthesise touch events and wait for fresh frames, which lastStick
 * decodes into two shorts. store writes the remote preferences, then pauses and resumes the panel
 * so it reloads them. assertHighlighted compares every mode button's background and icon against
 * the MODES table.
 */
package com.telnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.dialog.LoadingDialog;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.stubs.FakeGimbal;
import com.telnevia.stubs.SurfaceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(GimbalTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class RemoteControlPanelTest {
	/** Button, its icon, the icon's plain and highlighted pictures. */
	private static final int[][] MODES = {
			{R.id.directionLockBtn, R.id.dir_lock_ico, R.drawable.direction_lock, R.drawable.direction_lock_1},
			{R.id.directionTrackingBtn, R.id.dir_tracking_ico, R.drawable.direction_tracking, R.drawable.direction_tracking_1},
			{R.id.dirAndPitchTrackingBtn, R.id.dir_pitch_ico, R.drawable.direction_360, R.drawable.direction_360_press},
			{R.id.sleepBtn, R.id.sleep_ico, R.drawable.sleep, R.drawable.sleep1},
			{R.id.invertBtn, R.id.invert_ico, R.drawable.invert, R.drawable.invert_1},
			{R.id.resetBtn, R.id.reset_ico, R.drawable.reset, R.drawable.reset_1}};

	private FakeGimbal gimbal;
	private ActivityController<RemoteControlPanelActivity> panel;
	private SurfaceView stick;

	@After
	public void tearDown() {
		TestSupport.finishAll();
	}

	private void open(String name) throws Exception {
		MainActivity main = TestSupport.startMain();
		gimbal = new FakeGimbal(name, "00:11:22:33:44:55");
		panel = TestSupport.openPanel(main, gimbal);
		stick = (SurfaceView) panel.get().findViewById(R.id.joystickSurfaceViewId);
		// the surface appears as on an 800x400 screen area: background 400 px, button 160 px, travel 120 px
		SurfaceHost.create(stick, 800, 400);
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Drags the button from the centre (400, 200) by (dx, dy) and back; the two shorts sent meanwhile. */
	private short[] drag(float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		// The move's frame is returned only after the lift has been checked to send both shorts
		// back to zero, so every drag also tests the stop.
		short[] sent = sentAfter(MotionEvent.ACTION_MOVE, 400 + dx, 200 + dy);
		assertArrayEquals(new short[]{0, 0}, sentAfter(MotionEvent.ACTION_UP, 400 + dx, 200 + dy));
		return sent;
	}

	private short[] sentAfter(int action, float x, float y) {
		touch(action, x, y);
		int n = gimbal.frames(0x10).size();
		// Requires at least two frames beyond the count taken before the touch, so the frame read
		// last was sent after one full frame that followed the event.
		TestSupport.waitUntil(() -> gimbal.frames(0x10).size() > n + 1);
		return lastStick();
	}

	/** The values of the last joystick frame: class 0 id 0x10, 0xFF, then two little-endian shorts. */
	private short[] lastStick() {
		List<byte[]> frames = gimbal.frames(0x10);
		byte[] f = frames.get(frames.size() - 1);
		// Byte 2 must be class 0 and byte 5 the 0xFF marker before the four value bytes are
		// trusted.
		assertEquals(0, f[2]);
		assertEquals((byte) 0xFF, f[5]);
		// Masking the low byte and shifting the signed high byte keeps the sign: -275 arrives as
		// 0xED, 0xFE and decodes as -512 | 237 = -275.
		return new short[]{(short) (f[6] & 0xff | f[7] << 8), (short) (f[8] & 0xff | f[9] << 8)};
	}

	private void store(int yawGain, int pitchGain, boolean invertPitch, boolean invertYaw, boolean swap, boolean both) {
		// All six values are written each time, so every call fully defines the remote settings in
		// force and no earlier store leaks into the next check.
		PreferenceManager.getDefaultSharedPreferences(panel.get()).edit()
				.putInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), yawGain)
				.putInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), pitchGain)
				.putBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), invertPitch)
				.putBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), invertYaw)
				.putBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(), swap)
				.putBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect(), both).apply();
		// back from the settings screens: the panel reloads them
		panel.pause().resume();
	}

	@Test
	public void dragsOnTheJoystickDriveTheGimbal() throws Exception {
		open("G5");
		// default gain 50: full travel (120 px) gives 50% of 550. A right drag goes in the first
		// short, an up drag in the second (the same order remoteDataStream uses).
		assertArrayEquals(new short[]{0, 137}, drag(0, -60));
		// Drags past the 120 px travel are clamped: 300 px gives 275, the same as full travel,
		// while the 60 px drag above is half travel, 275 × 0.5 = 137.5, cut to 137.
		assertArrayEquals(new short[]{0, 275}, drag(0, -300));
		assertArrayEquals(new short[]{275, 0}, drag(300, 0));
		assertArrayEquals(new short[]{0, -275}, drag(0, 300));
		assertArrayEquals(new short[]{-275, 0}, drag(-300, 0));
		// a drag cancelled (a parent took the gesture) stops the gimbal like a lift
		touch(MotionEvent.ACTION_DOWN, 400, 200);
		assertArrayEquals(new short[]{0, 137}, sentAfter(MotionEvent.ACTION_MOVE, 400, 140));
		assertArrayEquals(new short[]{0, 0}, sentAfter(MotionEvent.ACTION_CANCEL, 400, 140));
	}

	@Test
	public void storedRemoteSettingsShapeTheJoystickFrames() throws Exception {
		open("G5");
		store(100, 20, false, false, false, false);
		// Yaw gain 100 sends the full 550 for a right drag; pitch gain 20 sends 20% of 550 = 110
		// for an up drag.
		assertArrayEquals(new short[]{550, 0}, drag(300, 0));
		assertArrayEquals(new short[]{0, 110}, drag(0, -300));
		// a diagonal moves nothing unless both axes are on
		assertArrayEquals(new short[]{0, 0}, drag(200, -200));

		// With both axes inverted and both-axes control on, right and up each change sign, and the
		// diagonal (200 px on each axis, past the travel) sends both at full: -550 and -110.
		store(100, 20, true, true, false, true);
		assertArrayEquals(new short[]{-550, 0}, drag(300, 0));
		assertArrayEquals(new short[]{0, -110}, drag(0, -300));
		assertArrayEquals(new short[]{-550, -110}, drag(200, -200));

		// the swap comes after the invert and before the gains: up, pitch inverted, lands on yaw
		store(100, 20, true, false, true, false);
		// Up with pitch inverted becomes a negative value, the swap moves it to the first short,
		// and gain 100 makes it -550; a right drag, yaw not inverted, lands in the second short
		// with gain 20, giving 110.
		assertArrayEquals(new short[]{-550, 0}, drag(0, -300));
		assertArrayEquals(new short[]{0, 110}, drag(300, 0));
	}

	private void assertHighlighted(int button) {
		Activity a = panel.get();
		for (int[] m : MODES) {
			// Only the button asked for may show big_btn_press_bg and its highlighted icon; every
			// other row must show the plain background and plain icon.
			boolean on = m[0] == button;
			assertEquals(on ? R.drawable.big_btn_press_bg : R.drawable.big_btn_bg,
					shadowOf(a.findViewById(m[0]).getBackground()).getCreatedFromResId());
			assertEquals(on ? m[3] : m[2],
					shadowOf(((ImageView) a.findViewById(m[1])).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void modeButtonsChangeTheGimbalAndTheHighlightFollowsItsState() throws Exception {
		open("G5");
		// Lets the panel settle before the starting highlight on direction lock is checked.
		TestSupport.pass(600);
		assertHighlighted(R.id.directionLockBtn);
		// button, control payload, state the gimbal reports then, button highlighted after it
		int[][] cases = {
				{R.id.directionTrackingBtn, 0x04, 1, 1, R.id.directionTrackingBtn},
				{R.id.dirAndPitchTrackingBtn, 0x04, 3, 3, R.id.dirAndPitchTrackingBtn},
				{R.id.sleepBtn, 0x05, 0, 6, R.id.sleepBtn},
				{R.id.directionLockBtn, 0x04, 0, 0, R.id.directionLockBtn},
				{R.id.invertBtn, 0x05, 1, 0, R.id.directionLockBtn},
				{R.id.resetBtn, 0x05, 2, 0, R.id.directionLockBtn}};
		for (int[] c : cases) {
			int sent = gimbal.frames(0x40).size();
			panel.get().findViewById(c[0]).performClick();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof LoadingDialog && loading.isShowing());
			// The clicked button is lit at once, while the loading dialog shows and before the
			// command frame has been waited for.
			assertHighlighted(c[0]);
			TestSupport.waitUntil(() -> gimbal.frames(0x40).size() > sent);
			byte[] f = gimbal.frames(0x40).get(sent);
			// Bytes 2 to 6 of the first new 0x40 frame: class 0, id 0x40, the value 2, then the
			// row's two payload bytes.
			assertArrayEquals(new byte[]{0, 0x40, 2, (byte) c[1], (byte) c[2]}, Arrays.copyOfRange(f, 2, 7));
			TestSupport.waitUntil(() -> !loading.isShowing());
			TestSupport.pass(600);
			// Once the dialog has closed and 600 ms have passed, the fake's state, the parser's
			// state and the highlight agree. Sleep (0x05, 0) leads to state 6, while invert and
			// reset leave state 0 and hand the highlight back to direction lock.
			assertEquals(c[3], gimbal.state);
			assertEquals(c[3], ParseGimbalCmdUtil.getInstance().gimbalState);
			assertHighlighted(c[4]);
			if (c[0] == R.id.invertBtn) {
				assertTrue(gimbal.inverted);
			}
		}
		// Reset, the row after invert, leaves the gimbal no longer inverted.
		assertFalse(gimbal.inverted);
	}

	@Test
	public void aModeCommandLeavesTheJoystickQuietWhenThePanelPausesAtOnce() throws Exception {
		open("G5");
		TestSupport.pass(300);
		panel.get().findViewById(R.id.directionTrackingBtn).performClick();
		Thread.sleep(100);	// the sender sends the mode a few times; the panel's resets are still due
		assertTrue(gimbal.frames(0x40).size() > 0);
		panel.pause();	// the screen goes off
		TestSupport.pass(300);
		// Counts joystick frames once the pause has settled; the following 600 ms must add none,
		// so nothing the mode command left queued sends a joystick frame after the pause.
		int sent = gimbal.frames(0x10).size();
		TestSupport.pass(600);
		assertEquals(sent, gimbal.frames(0x10).size());
	}

	private void assertBattery(int voltage, int level) {
		gimbal.voltage = (short) voltage;
		// Waits until the parser holds the new voltage, then gives the panel 550 ms to update the
		// icon before its resource id is compared.
		TestSupport.waitUntil(() -> ParseGimbalCmdUtil.getInstance().gimbalPower == voltage);
		TestSupport.pass(550);
		int[] icons = {R.drawable.battery1, R.drawable.battery2, R.drawable.battery3, R.drawable.battery4};
		// icons is indexed by level - 1, so level 1 expects battery1.
		assertEquals("voltage x10 " + voltage, icons[level - 1],
				shadowOf(((ImageView) panel.get().findViewById(R.id.battery)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void batteryIconFollowsTheReportedVoltageOnBothScales() throws Exception {
		open("G5");
		// Plain scale: 32 → 1, 33–35 → 2, 36–38 → 3, 39 → 4.
		int[][] plain = {{32, 1}, {33, 2}, {35, 2}, {36, 3}, {38, 3}, {39, 4}};
		for (int[] v : plain) {
			assertBattery(v[0], v[1]);
		}
		// The second scale needs a panel opened for an MG_V2, so everything from the first gimbal
		// is closed down first.
		TestSupport.finishAll();
		open("MG_V2");
		// On this scale the level changes at 65, 70 and 75, against 33, 36 and 39 on the plain
		// one.
		int[][] mg = {{64, 1}, {65, 2}, {69, 2}, {70, 3}, {74, 3}, {75, 4}};
		for (int[] v : mg) {
			assertBattery(v[0], v[1]);
		}
	}
}
