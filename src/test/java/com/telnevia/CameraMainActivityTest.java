/*
 * Drives the camera screen end to end under Robolectric. The fake gimbal is paired through the
 * panel, and its product button opens CameraMainActivity. ShadowCamera supplies the camera
 * hardware, the preview surface is raised by hand, and the tests then press the on-screen button
 * or the gimbal's keys. Photos are counted as files in the public Pictures directory, and zoom is
 * read from both the camera parameters and the seek bar. TestSupport.finishAll closes whatever
 * each test opened.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.gimbal.R;
import com.telnevia.opencamera.CameraMainActivity;
import com.telnevia.stubs.FakeGimbal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(GimbalTestRunner.class)
public class CameraMainActivityTest {
	// key bits of class 0 id 0x44: switch-zoom mode, switch zoom, out, shutter
	private static final int KEYS_RELEASED = 0x80, ZOOM_IN = 0xC0, ZOOM_OUT = 0xE0, SHUTTER = 0x90;

	/**
	 * This is the one fake gimbal that every test pairs with; keys() sends its key bits.
	 */
	private final FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");

	@After
	public void tearDown() {
		TestSupport.finishAll();
	}

	/**
	 * Registers a camera id and its facing with ShadowCamera; a test that adds no camera leaves
	 * the device without one, which the last test relies on.
	 */
	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The panel's product button, as a user opens the camera screen. */
	private CameraMainActivity openCameraScreen() throws Exception {
		// The released-keys state is sent before the click, so the camera screen starts with no
		// key held.
		RemoteControlPanelActivity panel = TestSupport.openPanel(TestSupport.startMain(), g5).get();
		keys(KEYS_RELEASED);
		panel.findViewById(R.id.productNameImageButton).performClick();
		return TestSupport.startNext(panel, CameraMainActivity.class).get();
	}

	/**
	 * Sends one key-bits state from the fake gimbal, then lets 40 ms pass so it is received and
	 * handled before the next step.
	 */
	private void keys(int bits) {
		g5.pressKeys(bits);
		TestSupport.pass(40);
	}

	private static int photoCount() {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// listFiles gives null when the directory does not exist yet, and that counts as zero
		// photos.
		return files == null ? 0 : files.length;
	}

	@Test
	public void backCameraPreviewsAndButtonAndShutterKeySavePhotos() throws Exception {
		// The front camera is id 0 and the back camera is id 1, so seeing id 1 opened below shows
		// the screen chose the back camera rather than the first id.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		CameraMainActivity camera = openCameraScreen();

		// the surface appears, as the system makes it
		SurfaceView view = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.preview)).getChildAt(0);
		// Robolectric does not create the surface by itself, so each registered callback is told
		// of its creation, followed by a 1280x720 change.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1280, 720);
		// Reads the private camera field of the activity's camera_controller to reach the opened
		// Camera for the shadow checks.
		Camera opened = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "camera_controller"), "camera");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(opened).isPreviewing());
		assertSame(holder, shadowOf(opened).getPreviewDisplay());

		// Counting relative to the starting number keeps the test valid if the directory already
		// holds files.
		int before = photoCount();
		camera.findViewById(R.id.take_photo).performClick();
		assertEquals(before + 1, photoCount());
		// The preview must be running again after the shot.
		assertTrue(shadowOf(opened).isPreviewing());

		// one photo per press of the gimbal's shutter key, however long it is held
		keys(SHUTTER);
		// The key stays down for a further 200 ms, and still only one photo is added.
		TestSupport.pass(200);
		assertEquals(before + 2, photoCount());
		keys(KEYS_RELEASED);
		// After the release, a new press gives the third photo.
		keys(SHUTTER);
		TestSupport.pass(100);
		assertEquals(before + 3, photoCount());
	}

	@Test
	public void heldZoomKeysZoomInAndOutWithinTheCameraRange() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Zoom is asserted through this Parameters object below, so the activity's zoom changes
		// must reach the same object that zoom-supported and max-zoom are set on here.
		Camera device = Camera.open(0);
		final Camera.Parameters parameters = device.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "5");
		device.release();
		CameraMainActivity camera = openCameraScreen();
		final SeekBar seekBar = (SeekBar) camera.findViewById(R.id.zoom_seekbar);
		// The seek bar's range follows max-zoom.
		assertEquals(5, seekBar.getMax());
		assertEquals(0, parameters.getZoom());

		keys(ZOOM_IN);
		// A held zoom-in key steps the zoom up to the maximum; the extra 200 ms checks that it
		// stops at 5.
		TestSupport.waitUntil(() -> parameters.getZoom() == 5);
		TestSupport.pass(200);
		assertEquals(5, parameters.getZoom());
		assertEquals(5, seekBar.getProgress());

		// Releasing the keys leaves the zoom where it is.
		keys(KEYS_RELEASED);
		TestSupport.pass(200);
		assertEquals(5, parameters.getZoom());

		keys(ZOOM_OUT);
		// Zoom-out is watched through the seek bar, then checked against the parameters, down to 0
		// and no lower.
		TestSupport.waitUntil(() -> seekBar.getProgress() == 0);
		TestSupport.pass(200);
		assertEquals(0, parameters.getZoom());
		assertEquals(0, seekBar.getProgress());
		keys(KEYS_RELEASED);
	}

	@Test
	public void withNoCameraTheScreenSaysSoAndCloses() throws Exception {
		// No camera was added, so opening fails: the toast shows the failure string and the
		// activity finishes.
		CameraMainActivity camera = openCameraScreen();
		assertEquals(camera.getString(R.string.failed_to_open_camera_1), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
	}
}
