/*
 * Drives the scan screen and the panel it opens against simulated FakeGimbal devices. Each test
 * starts MainActivity through TestSupport and opens a panel for one gimbal. It then checks the
 * link, the intent handed to the panel, the shared parser, the remembered last gimbal and the
 * reconnect limit. MainActivity.mState and the ParseGimbalCmdUtil instance are static, so the
 * assertions read them without an activity. tearDown calls TestSupport.finishAll after every test.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.stubs.FakeGimbal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(GimbalTestRunner.class)
public class MainActivityTest {
	@After
	public void tearDown() {
		TestSupport.finishAll();
	}

	@Test
	public void tappedGimbalIsConnectedAndItsPanelOpens() throws Exception {
		MainActivity main = TestSupport.startMain();
		FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
		FakeGimbal mg = new FakeGimbal("MG_V2", "00:11:22:33:44:66");
		// Both gimbals advertise, so the list holds two rows; the panel is then opened for the
		// second one at -70, so the one chosen, not the one with the stronger signal, must be the
		// one connected.
		g5.advertise(-50);
		mg.advertise(-70);
		ListView list = (ListView) main.findViewById(R.id.new_devices);
		assertEquals(2, list.getCount());

		RemoteControlPanelActivity panel = TestSupport.openPanel(main, mg).get();
		assertTrue(mg.isConnected());
		assertFalse(g5.isConnected());
		assertEquals(MainActivity.UART_PROFILE_CONNECTED, MainActivity.mState);
		Intent intent = panel.getIntent();
		// The extras product_name and device_addr carry the chosen gimbal's name and address to
		// the panel, whose name view then shows MG_V2.
		assertEquals("MG_V2", intent.getStringExtra("product_name"));
		assertEquals("00:11:22:33:44:66", intent.getStringExtra("device_addr"));
		assertEquals("MG_V2", ((TextView) panel.findViewById(R.id.productNameTextView)).getText().toString());
	}

	@Test
	public void stateReportedByTheGimbalReachesTheSharedParser() throws Exception {
		MainActivity main = TestSupport.startMain();
		FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
		TestSupport.openPanel(main, g5);
		// The state is set on the fake and then reported; pass(40) lets the report cross the link
		// before the singleton parser is read.
		g5.state = FakeGimbal.STATE_DORMANT;
		g5.reportState();
		TestSupport.pass(40);
		assertEquals(FakeGimbal.STATE_DORMANT, ParseGimbalCmdUtil.getInstance().gimbalState);
	}

	@Test
	public void recentlyUsedGimbalIsSavedAndReconnects() throws Exception {
		MainActivity main = TestSupport.startMain();
		FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
		ActivityController<RemoteControlPanelActivity> panel = TestSupport.openPanel(main, g5);
		// Opening the panel is enough to store the address under the last-used key, before any
		// back press.
		assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(main)
				.getString(GimbalPreferenceKeys.getLastlyUsedGimbalAddrKey(), null));

		// back on the panel: MainActivity lists the gimbals again and shows the one used last
		panel.get().onBackPressed();
		panel.pause().stop().destroy();
		// Hands the panel's own intent and result code to MainActivity as the returned result, as
		// the system would after the panel closes.
		shadowOf(main).receiveResult(panel.get().getIntent(), shadowOf(panel.get()).getResultCode(), null);
		TestSupport.pass(300);
		// After the return the link is closed, the scan list is empty, and the recently-used row
		// names the gimbal instead.
		assertFalse(g5.isConnected());
		assertEquals(0, ((ListView) main.findViewById(R.id.new_devices)).getCount());
		TextView recent = (TextView) main.findViewById(R.id.recentlyUsedYuntaiName);
		assertEquals("G5", recent.getText().toString());

		// Tapping that row connects again and starts the next activity with the same address in
		// device_addr.
		recent.performClick();
		TestSupport.pass(40);
		assertTrue(g5.isConnected());
		assertEquals("00:11:22:33:44:55", shadowOf(main).getNextStartedActivity().getStringExtra("device_addr"));
	}

	@Test
	public void lostLinkIsRetriedTenTimesThenThePanelCloses() throws Exception {
		MainActivity main = TestSupport.startMain();
		FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
		RemoteControlPanelActivity panel = TestSupport.openPanel(main, g5).get();
		g5.dropLink();
		TestSupport.waitUntil(panel::isFinishing);
		// connectionAttempts also counts the first connection, so 11 attempts mean ten retries
		// after the link dropped.
		assertEquals(10, g5.connectionAttempts - 1);
		assertEquals(panel.getString(R.string.try_max_reconnect_count), ShadowToast.getTextOfLatestToast());
	}
}
