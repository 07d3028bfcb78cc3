/*
 * Drives the settings screens opened from the remote panel against a FakeGimbal. It checks what
 * each screen reads from the gimbal, what its wheel dialog writes back and when, and what it
 * stores in preferences. openSettings goes from MainActivity to the panel and then through the
 * panel's button. openRow opens one screen from its row. turnWheel and press work the wheel dialog
 * that is showing. Each test then inspects the fake's fields, its recorded frames, the stored
 * preferences or the threads still running for a screen class.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.activitys.SettingsActivity;
import com.telnevia.activitys.SettingsElectricActivity;
import com.telnevia.activitys.SettingsRemoteActivity;
import com.telnevia.activitys.Settings_camera_Activity;
import com.telnevia.activitys.Settings_follow_Activity;
import com.telnevia.dialog.LoadingDialog;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.stubs.FakeGimbal;
import com.telnevia.view.LoopView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(GimbalTestRunner.class)
public class SettingsTest {
	private FakeGimbal gimbal;
	private SettingsActivity settings;
	private ActivityController<SettingsActivity> settingsScreen;

	@After
	public void tearDown() {
		TestSupport.finishAll();
	}

	/** The settings screen as a person opens it: the panel's settings button. */
	private void openSettings() throws Exception {
		MainActivity main = TestSupport.startMain();
		gimbal = new FakeGimbal("G5", "00:11:22:33:44:55");
		RemoteControlPanelActivity panel = TestSupport.openPanel(main, gimbal).get();
		panel.findViewById(R.id.goSettingBtn).performClick();
		// startNext picks up the activity the click asked for, so settingsScreen is the controller
		// later paused, restarted and destroyed.
		settingsScreen = TestSupport.startNext(panel, SettingsActivity.class);
		settings = settingsScreen.get();
	}

	private <T extends Activity> ActivityController<T> openRow(int row, Class<T> cls) {
		settings.findViewById(row).performClick();
		return TestSupport.startNext(settings, cls);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Turns the wheel of the dialog open now by items (a real drag), then lets it settle. */
	private static void turnWheel(float items) {
		// The wheel in the latest dialog is found by view id 1 and measured unconstrained, so its
		// height is known without a layout pass.
		LoopView wheel = (LoopView) ShadowDialog.getLatestDialog().findViewById(1);
		wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// One item is taken as a seventh of the measured height, and positive items raise the
		// value: 3.3 items from 70 settles on 73. The 1200 ms let the movement and snap finish.
		TestSupport.drag(wheel, -items * wheel.getMeasuredHeight() / 7f);
		TestSupport.pass(1200);
	}

	/** Presses the wheel dialog's button with this word. */
	private static void press(String word) {
		ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.wheelview);
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The text must match exactly; a word with no button fails the test, with the word as
			// the message.
			if (v instanceof Button && word.equals(((Button) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError(word);
	}

	@Test
	public void motorStrengthsAreReadAndTheWheelWritesOneMotor() throws Exception {
		openSettings();
		// Strengths are held by the gimbal scaled by 120 and shown unscaled: 50 × 120 = 6000
		// appears as 50.
		gimbal.strength[0] = 50 * 120;
		gimbal.strength[1] = 70 * 120;
		gimbal.strength[2] = -20 * 120;
		ActivityController<SettingsElectricActivity> screen = openRow(R.id.electricLayout, SettingsElectricActivity.class);
		SettingsElectricActivity electric = screen.get();
		TestSupport.waitUntil(() -> text(electric, R.id.strengthValue3).equals("-20"));
		assertEquals("50", text(electric, R.id.strengthValue1));
		assertEquals("70", text(electric, R.id.strengthValue2));

		electric.findViewById(R.id.strengthValue2).performClick();
		turnWheel(3.3f);
		// The field already shows 73 after the turn, before 写入 is pressed.
		assertEquals("73", text(electric, R.id.strengthValue2));
		int saves = gimbal.saves;
		press("写入");
		// The write reaches only the motor edited and is followed by a save; the first and third
		// motors keep their values.
		TestSupport.waitUntil(() -> gimbal.strength[1] == 73 * 120 && gimbal.saves > saves);
		assertEquals(50 * 120, gimbal.strength[0]);
		assertEquals(-20 * 120, gimbal.strength[2]);

		screen.pause().stop().destroy();
		// A fresh screen reads 73 back from the gimbal.
		SettingsElectricActivity again = openRow(R.id.electricLayout, SettingsElectricActivity.class).get();
		TestSupport.waitUntil(() -> text(again, R.id.strengthValue3).equals("-20"));
		assertEquals("73", text(again, R.id.strengthValue2));

		// 写入 with the wheel left where it opened writes the strength shown
		again.findViewById(R.id.strengthValue3).performClick();
		int savesBefore = gimbal.saves;
		press("写入");
		TestSupport.waitUntil(() -> gimbal.saves > savesBefore);
		assertEquals(-20 * 120, gimbal.strength[2]);
	}

	@Test
	public void motorStrengthsAreReadAgainWhenTheScreenComesBack() throws Exception {
		openSettings();
		ActivityController<SettingsElectricActivity> screen = openRow(R.id.electricLayout, SettingsElectricActivity.class);
		SettingsElectricActivity electric = screen.get();
		// The third motor reads 60 from the fake's starting values.
		TestSupport.waitUntil(() -> text(electric, R.id.strengthValue3).equals("60"));
		screen.pause().stop();	// another app in front
		TestSupport.pass(400);
		gimbal.strength[0] = 30 * 120;
		gimbal.strength[2] = -40 * 120;
		// Restarting and resuming after a stop reads the gimbal again, so values changed while the
		// screen was stopped appear.
		screen.restart().resume();
		TestSupport.waitUntil(() -> text(electric, R.id.strengthValue3).equals("-40"));
		assertEquals("30", text(electric, R.id.strengthValue1));
	}

	/** Threads now running code of this screen class. */
	private static long threadsOf(Class<?> screen) {
		// A thread counts when any frame of its stack belongs to a class named after the screen
		// plus $, that is a nested or anonymous class of it.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$"))).count();
	}

	@Test
	public void settingScreensKeepOneSendThreadAndEndItWhenClosed() throws Exception {
		// Baselines are taken first, since threads from earlier tests in the same JVM may still be
		// alive.
		long before = threadsOf(SettingsActivity.class), cameras = threadsOf(Settings_camera_Activity.class),
				follows = threadsOf(Settings_follow_Activity.class);
		openSettings();
		// Three stop-and-restart cycles must still leave exactly one extra thread for the settings
		// screen.
		for (int i = 0; i < 3; i++) {	// back from a setting screen, or the screen off and on
			settingsScreen.pause().stop().restart().resume();
		}
		TestSupport.pass(300);
		assertEquals(before + 1, threadsOf(SettingsActivity.class));
		for (int i = 0; i < 2; i++) {
			// Each camera screen opened and destroyed must leave no thread of its own, checked at
			// the end against the cameras baseline.
			openRow(R.id.cameraLayout, Settings_camera_Activity.class).pause().stop().destroy();
		}
		// closed while a write is under way: its runnables come due before the sender looks again
		ActivityController<Settings_follow_Activity> follow = openRow(R.id.followLayout, Settings_follow_Activity.class);
		follow.get().findViewById(R.id.deadareaValue).performClick();
		press("写入");
		Thread.sleep(300);
		follow.pause().stop().destroy();
		// Advancing main-looper time by 700 ms right after destroy lets runnables posted during
		// the write come due while the screen is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		settingsScreen.pause().stop().destroy();
		TestSupport.pass(600);
		// With every screen closed, each class is back to its baseline count.
		assertEquals(before, threadsOf(SettingsActivity.class));
		assertEquals(cameras, threadsOf(Settings_camera_Activity.class));
		assertEquals(follows, threadsOf(Settings_follow_Activity.class));
	}

	@Test
	public void deadAreaAndFollowSpeedAreReadAndTheWheelWritesThem() throws Exception {
		openSettings();
		// Dead area is held scaled by 100 and follow speed unscaled: 800 shows as 8, 40 as 40.
		gimbal.deadArea = 8 * 100;
		gimbal.followSpeed = 40;
		ActivityController<Settings_follow_Activity> screen = openRow(R.id.followLayout, Settings_follow_Activity.class);
		Settings_follow_Activity follow = screen.get();
		TestSupport.waitUntil(() -> text(follow, R.id.deadareaValue).equals("8"));
		assertEquals("40", text(follow, R.id.speedValue));

		follow.findViewById(R.id.deadareaValue).performClick();
		// 4.2 items from 8 settles on 12; the field shows 12 right after 写入, and the gimbal then
		// holds 1200 and has saved.
		turnWheel(4.2f);
		press("写入");
		assertEquals("12", text(follow, R.id.deadareaValue));
		TestSupport.waitUntil(() -> gimbal.deadArea == 12 * 100 && gimbal.saves > 0);
		// Lets the save sequence finish before the next wheel opens.
		TestSupport.pass(1500);

		follow.findViewById(R.id.speedValue).performClick();
		// Turning back 15.4 items from 40 gives 25.
		turnWheel(-15.4f);
		press("写入");
		TestSupport.waitUntil(() -> gimbal.followSpeed == 25);
		TestSupport.pass(1500);

		screen.pause().stop().destroy();
		Settings_follow_Activity again = openRow(R.id.followLayout, Settings_follow_Activity.class).get();
		TestSupport.waitUntil(() -> text(again, R.id.deadareaValue).equals("12"));
		assertEquals("25", text(again, R.id.speedValue));

		// 写入 with the wheel left where it opened keeps the value shown
		again.findViewById(R.id.deadareaValue).performClick();
		int savesBefore = gimbal.saves;
		press("写入");
		// With the wheel untouched the field keeps 12 and the write sends it again, 1200 on the
		// gimbal.
		assertEquals("12", text(again, R.id.deadareaValue));
		TestSupport.waitUntil(() -> gimbal.saves > savesBefore);
		assertEquals(12 * 100, gimbal.deadArea);
		TestSupport.pass(1500);	// the save sequence ends before the screen stops
	}

	@Test
	public void exitRightAfterTurningTheFollowWheelShowsWhatTheGimbalHolds() throws Exception {
		openSettings();
		Settings_follow_Activity follow = openRow(R.id.followLayout, Settings_follow_Activity.class).get();
		// The fake starts with dead area 5; turning 4.2 items gives 9.
		TestSupport.waitUntil(() -> text(follow, R.id.deadareaValue).equals("5"));
		follow.findViewById(R.id.deadareaValue).performClick();
		turnWheel(4.2f);
		// This screen writes while the wheel turns: the gimbal holds 900 before any button is
		// pressed, and 退出 then shows that value.
		TestSupport.waitUntil(() -> gimbal.deadArea == 9 * 100);
		press("退出");
		TestSupport.waitUntil(() -> text(follow, R.id.deadareaValue).equals("9"));
	}

	@Test
	public void fullViewSpeedIsReadFromTheLinkAndWrittenOnlyWhenConfirmed() throws Exception {
		openSettings();
		gimbal.fullViewSpeed = 7;
		Settings_camera_Activity camera = openRow(R.id.cameraLayout, Settings_camera_Activity.class).get();
		// The speed shown comes from the link: 7 set on the fake appears as 7.
		TestSupport.waitUntil(() -> text(camera, R.id.speedValue).equals("7"));

		camera.findViewById(R.id.speedValue).performClick();
		// 写入 with the wheel left where it opened writes the speed shown
		press("写入");
		TestSupport.waitUntil(() -> gimbal.saves > 0);
		assertEquals(7, gimbal.fullViewSpeed);
		TestSupport.pass(1200);
		turnWheel(5);
		// Unlike the follow screen, turning here writes nothing; the gimbal keeps 7 until 写入 sends
		// 12 together with a save.
		assertEquals(7, gimbal.fullViewSpeed);
		int savesBefore = gimbal.saves;
		press("写入");
		TestSupport.waitUntil(() -> gimbal.fullViewSpeed == 12 && gimbal.saves > savesBefore);
		TestSupport.pass(2000);
		// After the write and 2000 ms the field still shows 7; only 退出 refreshes it to 12.
		assertEquals("7", text(camera, R.id.speedValue));
		press("退出");
		TestSupport.waitUntil(() -> text(camera, R.id.speedValue).equals("12"));
	}

	@Test
	public void theFullViewScreenSendsNothingWhileStopped() throws Exception {
		openSettings();
		ActivityController<Settings_camera_Activity> screen = openRow(R.id.cameraLayout, Settings_camera_Activity.class);
		// 10 is the fake's starting full-view speed.
		TestSupport.waitUntil(() -> text(screen.get(), R.id.speedValue).equals("10"));
		screen.get().findViewById(R.id.speedValue).performClick();
		press("写入");
		TestSupport.waitUntil(() -> gimbal.saves > 0);
		press("退出");
		screen.pause().stop();	// another app in front
		TestSupport.pass(100);
		// Counts every frame once the stopped screen has had 100 ms; the next 2500 ms must add
		// none.
		int sent = gimbal.frames.size();
		TestSupport.pass(2500);
		assertEquals(sent, gimbal.frames.size());
	}

	@Test
	public void fullViewTogglesStartAndStopShootingOnTheirAxis() throws Exception {
		openSettings();
		Settings_camera_Activity camera = openRow(R.id.cameraLayout, Settings_camera_Activity.class).get();
		camera.findViewById(R.id.yawfullviewBtn).performClick();
		// The yaw toggle sets shooting 1 and a second click sets 0; the pitch toggle sets 2.
		TestSupport.waitUntil(() -> gimbal.fullViewShooting == 1);
		camera.findViewById(R.id.yawfullviewBtn).performClick();
		TestSupport.waitUntil(() -> gimbal.fullViewShooting == 0);
		camera.findViewById(R.id.pitchfullviewBtn).performClick();
		TestSupport.waitUntil(() -> gimbal.fullViewShooting == 2);
	}

	@Test
	public void rollCalibrationKeepsTheLoadingDialogUntilTheGimbalLeavesState10() throws Exception {
		openSettings();
		// 1500 ms of calibration keeps the fake in STATE_CALIBRATING long enough for the loop to
		// check the dialog and toggle every 20 ms.
		gimbal.calibrationMillis = 1500;
		ToggleButton adjust = (ToggleButton) settings.findViewById(R.id.adjustBtn);
		// a second calibration goes as the first
		for (int round = 0; round < 2; round++) {
			adjust.performClick();
			TestSupport.waitUntil(() -> gimbal.state == FakeGimbal.STATE_CALIBRATING);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof LoadingDialog);
			// While the fake calibrates, the loading dialog stays up and the toggle stays on. Once
			// it leaves that state, the dialog closes and the toggle turns itself off, ready for
			// the second round.
			while (gimbal.state == FakeGimbal.STATE_CALIBRATING) {
				assertTrue(loading.isShowing());
				assertTrue(adjust.isChecked());
				TestSupport.pass(20);
			}
			TestSupport.waitUntil(() -> !loading.isShowing());
			assertFalse(adjust.isChecked());
		}
	}

	@Test
	public void rollCalibrationStopsWhenTheToggleIsTurnedOff() throws Exception {
		openSettings();
		// 10000 ms keeps the calibration running when the toggle is clicked off.
		gimbal.calibrationMillis = 10000;
		ToggleButton adjust = (ToggleButton) settings.findViewById(R.id.adjustBtn);
		adjust.performClick();
		TestSupport.waitUntil(() -> gimbal.state == FakeGimbal.STATE_CALIBRATING);
		adjust.performClick();
		// Turning the toggle off brings the fake back to STATE_LOCK and hides the dialog without
		// waiting out the calibration time.
		TestSupport.waitUntil(() -> gimbal.state == FakeGimbal.STATE_LOCK);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.pass(600);
	}

	@Test
	public void remoteSwitchesAndGainsAreStoredAndShownAgain() throws Exception {
		openSettings();
		ActivityController<SettingsRemoteActivity> screen = openRow(R.id.remoteLayout, SettingsRemoteActivity.class);
		SettingsRemoteActivity remote = screen.get();
		remote.findViewById(R.id.set_yaw_invertBtn).performClick();
		remote.findViewById(R.id.set_bothControl_invertBtn).performClick();
		((SeekBar) remote.findViewById(R.id.pitchSpeedProgress)).setProgress(80);
		// The label shows 80 right after setProgress, while yaw gain keeps its default 50.
		assertEquals("80", text(remote, R.id.pitchSpeedValueTextView));
		assertEquals("50", text(remote, R.id.yawSpeedValueTextView));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(remote);
		// The switches and the gain are in preferences already, before the screen is left.
		assertTrue(prefs.getBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), false));
		assertTrue(prefs.getBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect(), false));
		assertEquals(80, prefs.getInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), 0));

		remote.findViewById(R.id.backBtnWrap).performClick();
		// The back control finishes the screen; destroying it lets the next openRow start a fresh
		// screen that reads the stored values.
		assertTrue(remote.isFinishing());
		screen.pause().stop().destroy();
		SettingsRemoteActivity again = openRow(R.id.remoteLayout, SettingsRemoteActivity.class).get();
		assertTrue(((ToggleButton) again.findViewById(R.id.set_yaw_invertBtn)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.set_bothControl_invertBtn)).isChecked());
		assertFalse(((ToggleButton) again.findViewById(R.id.set_switch_invertBtn)).isChecked());
		assertEquals(80, ((SeekBar) again.findViewById(R.id.pitchSpeedProgress)).getProgress());
	}

	@Test
	public void restoreDefaultsAsksThenResetsTheRemotePreferencesAndTheGimbal() throws Exception {
		openSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		prefs.edit().putBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), true)
				.putBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(), true)
				.putInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), 90).apply();
		gimbal.strength[2] = 10;
		gimbal.deadArea = 3000;

		// cancelled: nothing happens
		settings.findViewById(R.id.restore_settingsLayout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The confirmation dialog shows str_reset_device_setting; its exitBtn dismisses it with
		// nothing done.
		assertEquals(settings.getString(R.string.str_reset_device_setting), text(ask, R.id.warningTextView));
		ask.findViewById(R.id.exitBtn).performClick();
		TestSupport.pass(800);
		assertFalse(ask.isShowing());
		// After cancelling there is no 0x43 frame and no preference has changed.
		assertEquals(0, gimbal.frames(0x43).size());
		assertTrue(prefs.getBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), false));

		settings.findViewById(R.id.restore_settingsLayout).performClick();
		// In this dialog backBtn confirms the restore.
		ShadowDialog.getLatestDialog().findViewById(R.id.backBtn).performClick();
		TestSupport.pass(100);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog);
		// Once at least three 0x43 frames have gone out, motor 3 and the dead area are at the
		// fake's defaults. The remote preferences are reset too: both switches off and yaw gain
		// 50.
		TestSupport.waitUntil(() -> gimbal.frames(0x43).size() >= 3);
		assertEquals(FakeGimbal.DEFAULT_STRENGTH, gimbal.strength[2]);
		assertEquals(FakeGimbal.DEFAULT_DEAD_AREA, gimbal.deadArea);
		assertFalse(prefs.getBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), true));
		assertFalse(prefs.getBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(), true));
		assertEquals(50, prefs.getInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), 0));
		// The loading dialog is still up after the resets and closes later.
		assertTrue(loading.isShowing());
		TestSupport.waitUntil(() -> !loading.isShowing());
	}

	/**
	 * Dialog form of text, used to read the confirmation dialog's warning.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
