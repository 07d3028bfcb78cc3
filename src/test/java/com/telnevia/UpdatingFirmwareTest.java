/*
 * Tests that drive a firmware update end to end against local fakes: FakeUpdateServer answers the
 * update check and serves the image, and FakeGimbal, reached through MainActivity and the control
 * panel, hands every written byte to its bootloader, which records blocks, pages and the flashed
 * image. Each screen test opens the update activity, runs the main looper until a dialog or info
 * text appears, then checks what the bootloader holds. The last test feeds frames byte by byte
 * straight to gimbalUpdate's two parsers.
 */
package com.telnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.activitys.UpdatingFirmwareActivity;
import com.telnevia.dialog.DialogDownload;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.gimbalUpdate;
import com.telnevia.stubs.FakeGimbal;
import com.telnevia.stubs.FakeGimbalBootloader;
import com.telnevia.stubs.FakeUpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Random;

@RunWith(GimbalTestRunner.class)
public class UpdatingFirmwareTest {
	private FakeUpdateServer server;
	private FakeGimbal g5;

	@Before
	public void setUp() throws Exception {
		server = new FakeUpdateServer();
		// With these proxy properties, the app's HTTP requests reach the local server whatever
		// host they name, and the server builds the download link from that same Host header.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
	}

	@After
	public void tearDown() {
		// Activities are finished and given time to stop their threads before the proxy properties
		// are cleared and the server stopped.
		TestSupport.finishAll();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** A firmware image: its version in the first two bytes, the rest made up. */
	private static byte[] image(int version, int length) {
		byte[] image = new byte[length];
		// Seeding with the length gives the same bytes on every run. The version is written
		// little-endian: 0x0102 puts 0x02 then 0x01, which the server and bootloader both read
		// back as 258.
		new Random(length).nextBytes(image);
		image[0] = (byte) version;
		image[1] = (byte) (version >> 8);
		return image;
	}

	/** The panel's update button, as a user taps it; the update screen it opens. */
	private UpdatingFirmwareActivity openUpdate() throws Exception {
		MainActivity main = TestSupport.startMain();
		RemoteControlPanelActivity panel = TestSupport.openPanel(main, g5).get();
		// The click only records the started intent; startNext builds the update activity from it.
		panel.findViewById(R.id.goUpdateFirmwareBtn).performClick();
		return TestSupport.startNext(panel, UpdatingFirmwareActivity.class).get();
	}

	private static String info(UpdatingFirmwareActivity update) {
		return ((TextView) update.findViewById(R.id.updatingInfoTextView)).getText().toString();
	}

	/** The view with this id in a dialog showing now, or null. */
	private static View inDialog(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs already dismissed, so only ones still showing
			// count.
			if (d.isShowing() && d.findViewById(id) != null) {
				return d.findViewById(id);
			}
		}
		return null;
	}

	/** Opens the update screen and says yes to the newer firmware the server offers. */
	private UpdatingFirmwareActivity acceptUpdate() throws Exception {
		UpdatingFirmwareActivity update = openUpdate();
		TestSupport.waitUntil(() -> inDialog(R.id.updateYesBtn) != null);
		inDialog(R.id.updateYesBtn).performClick();
		return update;
	}

	@Test
	public void newerFirmwareIsDownloadedAndWrittenPageByPage() throws Exception {
		// At 1024 bytes a page, 2600 bytes split into 1024, 1024 and 552.
		byte[] image = image(0x0102, 2600); // three pages, the last one short
		server.publish("G5_bin", image, "Smoother pan");
		UpdatingFirmwareActivity update = openUpdate();
		TestSupport.waitUntil(() -> inDialog(R.id.updateYesBtn) != null);
		// 256 is the bootloader's starting 0x0100; 258 is the image's 0x0102.
		assertEquals("Current version: 256\nNew version: 258\nWhat is new: Smoother pan", info(update));

		inDialog(R.id.updateYesBtn).performClick();
		TestSupport.waitUntil(() -> inDialog(R.id.backBtn) != null);
		// The bootloader keeps the image only after the final command's whole-file CRC matches.
		assertArrayEquals(image, g5.bootloader.image);
		assertEquals(0x0102, g5.bootloader.version);
		assertEquals(update.getString(R.string.update_success_msg),
				((TextView) inDialog(R.id.warningTextView)).getText().toString());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof DialogDownload) {
				assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressbar_download)).getProgress());
				assertTrue(!d.isShowing());
			}
		}

		inDialog(R.id.backBtn).performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void aRefusedBlockIsSentAgain() throws Exception {
		byte[] image = image(0x0102, 1500);
		server.publish("G5_bin", image, "Smoother pan");
		// 64 blocks of 16 bytes fill a 1024-byte page, so 69 is page 1, block 5.
		g5.bootloader.refuseBlockOnce = 64 + 5; // page 1, block 5
		acceptUpdate();
		TestSupport.waitUntil(() -> inDialog(R.id.backBtn) != null);
		// 1500 bytes make two pages, and the test expects each page sent as all 64 blocks: 128
		// blocks plus the one refused block sent again gives 129.
		assertEquals(2 * 64 + 1, g5.bootloader.blocks.size());
		assertEquals(2, Collections.frequency(g5.bootloader.blocks, 64 + 5));
		assertArrayEquals(image, g5.bootloader.image);
	}

	@Test
	public void aDamagedDownloadIsReportedAndNotWritten() throws Exception {
		server.publish("G5_bin", image(0x0102, 2600), "Smoother pan");
		// One bit in the middle byte is flipped, so the download no longer matches the MD5 the
		// check returned.
		server.corruptDownload = true;
		UpdatingFirmwareActivity update = acceptUpdate();
		TestSupport.waitUntil(() -> info(update).contains("wrong hash"));
		// Extra time for any blocks the app might still send before asserting that none arrived.
		TestSupport.pass(300);
		assertTrue(g5.bootloader.blocks.isEmpty());
		assertNull(g5.bootloader.image);
		assertEquals(0x0100, g5.bootloader.version);
	}

	@Test
	public void nothingIsWrittenWhenTheServerHasNothingNewerOrCannotBeReached() throws Exception {
		// This image has the bootloader's own version 0x0100, so it is not newer and the server
		// answers code 0.
		server.publish("G5_bin", image(0x0100, 2600), "Same");
		UpdatingFirmwareActivity update = openUpdate();
		TestSupport.waitUntil(() -> info(update).contains(update.getString(R.string.firmwareIsLast)));
		assertEquals("Current version: 256\n" + update.getString(R.string.firmwareIsLast), info(update));

		server.stop();
		// The same intent is reused with the server down, so this time the update check cannot
		// connect.
		UpdatingFirmwareActivity again = TestSupport.start(UpdatingFirmwareActivity.class, update.getIntent()).get();
		TestSupport.waitUntil(() -> info(again).contains("cannot be reached"));
		TestSupport.pass(300);
		assertNull(inDialog(R.id.updateYesBtn));
		assertTrue(g5.bootloader.blocks.isEmpty());
		assertNull(g5.bootloader.image);
	}

	@Test
	public void framesWithPayloadsOf128BytesOrMoreParse() {
		byte[] payload = image(0x0102, 200);
		gimbalUpdate update = new gimbalUpdate();
		// A 200-byte payload puts 200 in the length field, above the signed byte range, so the
		// length has to be read as unsigned to parse.
		byte[] reply = FakeGimbalBootloader.frame(1, 0x05, payload);
		// Every byte before the last must leave the frame incomplete.
		for (int i = 0; i < reply.length - 1; i++) {
			assertFalse(update.parse(reply[i]));
		}
		assertTrue(update.parse(reply[reply.length - 1]));
		assertEquals(payload[199], update.bytes[199]);

		// The A5 5A form carries its 200 in a single length byte, which reads as -56 when taken
		// signed.
		byte[] frame = FakeGimbal.frame(3, 0x05, payload);
		for (int i = 0; i < frame.length - 1; i++) {
			assertFalse(update.runParse(frame[i]));
		}
		assertTrue(update.runParse(frame[frame.length - 1]));

		// a bad low CRC byte loses only its own frame
		frame[frame.length - 2] ^= 0x01;
		// A frame sent right after the damaged one shows that the parser has recovered.
		byte[] next = FakeGimbal.frame(3, 0x06, (byte) 1);
		for (byte b : frame) {
			assertFalse(update.runParse(b));
		}
		for (int i = 0; i < next.length - 1; i++) {
			assertFalse(update.runParse(next[i]));
		}
		assertTrue(update.runParse(next[next.length - 1]));
	}
}
