/*
 * In onResume the first camera that is not front-facing is opened, the zoom bar is sized to its
 * range, and a 50 ms polling loop starts; onPause stops the loop and releases the camera. The
 * preview starts once both the camera and the surface exist, whichever of onResume and
 * surfaceCreated comes second. Each poll reads ParseGimbalCmdUtil's static key fields. A shutter
 * key changing from 0 to 1 takes a picture, and a zoom mode moves the zoom one step toward its
 * limit. Pictures are written as timestamped JPEG files in the public pictures folder.
 */
package com.telnevia.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.Const;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.opencamera.CameraController.CameraController;
import com.telnevia.opencamera.CameraController.CameraControllerException;
import com.telnevia.opencamera.CameraController.CameraControllerManager;
import com.telnevia.opencamera.CameraController.CameraControllerManager1;
import com.telnevia.opencamera.Preview.CameraSurface.CameraSurface;
import com.telnevia.opencamera.Preview.CameraSurface.MySurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preview of the first back-facing camera; the take_photo button and the gimbal's shutter key
 * save a JPEG into the pictures folder, the gimbal's zoom keys zoom while they are held.
 */
public class CameraMainActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CameraMainActivity";

	/**
	 * The gimbal's keys are polled this often; a held zoom key moves one zoom step per poll.
	 */
	private static final int KEY_POLL_MILLIS = 50;

	/**
	 * Set in onResume and null after onPause, when the camera has been released.
	 */
	private final CameraControllerManager camera_controller_manager = new CameraControllerManager1();
	private CameraController camera_controller = null;
	private CameraSurface camera_surface;
	/**
	 * Lets startPreview wait until the surface exists.
	 */
	private boolean has_surface = false;
	private SeekBar zoomSeekBar;
	private final Handler handler = new Handler();
	/**
	 * Only a change from 0 to 1 takes a picture, so a held key takes one.
	 */
	private byte lastShotKeyState;

	private final Runnable pollGimbalKeys = new Runnable() {
		@Override
		public void run() {
			// ParseGimbalCmdUtil's key fields are static and fed by MainActivity
			byte shotKeyState = ParseGimbalCmdUtil.shotKeyState;
			// Polls reading 0, 1, 1, 0 take exactly one picture.
			if (shotKeyState == 1 && lastShotKeyState == 0) {
				takePicture();
			}
			lastShotKeyState = shotKeyState;
			int zoom = camera_controller.getZoom();
			// The bounds keep the zoom within 0 and the maximum; with a maximum of 30, holding
			// zoom in from 0 takes 30 polls, about 1.5 seconds.
			if (ParseGimbalCmdUtil.zoomModeState == Const.ZOOM_MODE_OUT && zoom > 0) {
				zoomTo(zoom - 1);
			} else if (ParseGimbalCmdUtil.zoomModeState == Const.ZOOM_MODE_IN
					&& zoom < camera_controller.getMaxZoom()) {
				zoomTo(zoom + 1);
			}
			// The poll posts itself again; removeCallbacks in onPause ends the loop.
			handler.postDelayed(this, KEY_POLL_MILLIS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_camera);
		camera_surface = new MySurfaceView(this, this);
		((ViewGroup) findViewById(R.id.preview)).addView(camera_surface.getView());
		zoomSeekBar = (SeekBar) findViewById(R.id.zoom_seekbar);
		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If no camera qualifies, -1 is passed on, the CameraController constructor rejects it,
		// and the toast is shown.
		int cameraId = -1;
		for (int i = 0; i < camera_controller_manager.getNumberOfCameras(); i++) {
			if (!camera_controller_manager.isFrontFacing(i)) {
				cameraId = i;
				break;
			}
		}
		try {
			camera_controller = new CameraController(cameraId);
		} catch (CameraControllerException e) {
			Toast.makeText(this, R.string.failed_to_open_camera_1, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The surface may already exist from before the pause, so the preview starts here.
		if (has_surface) {
			startPreview();
		}
		zoomSeekBar.setMax(camera_controller.getMaxZoom());
		zoomSeekBar.setProgress(camera_controller.getZoom());
		// Starts from the current key state, so a key held while resuming takes no picture.
		lastShotKeyState = ParseGimbalCmdUtil.shotKeyState;
		handler.postDelayed(pollGimbalKeys, KEY_POLL_MILLIS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops before the camera is released, because each poll uses camera_controller.
		handler.removeCallbacks(pollGimbalKeys);
		if (camera_controller != null) {
			camera_controller.release();
			// Null tells surfaceCreated not to start a preview on the released camera.
			camera_controller = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		has_surface = true;
		if (camera_controller != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes; the camera is released in onPause.
		has_surface = false;
	}

	private void startPreview() {
		camera_surface.setPreviewDisplay(camera_controller);
		try {
			camera_controller.startPreview();
		} catch (CameraControllerException e) {
			Log.e(TAG, "failed to start preview", e);
		}
	}

	private void zoomTo(int zoom) {
		camera_controller.setZoom(zoom);
		// Keeps the seek bar in step with zoom changes made by the gimbal keys.
		zoomSeekBar.setProgress(zoom);
	}

	private void takePicture() {
		try {
			camera_controller.takePicture(new CameraController.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data) {
					savePhoto(data);
				}
			});
		} catch (CameraControllerException e) {
			Log.e(TAG, "failed to take picture", e);
		}
	}

	private void savePhoto(byte[] data) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// If the folder already exists, this does nothing.
		dir.mkdirs();
		// The name carries the time down to milliseconds, so shots in quick succession get
		// different files.
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			// the gallery lists it
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		} catch (IOException e) {
			Log.e(TAG, "failed to save photo", e);
		}
	}
}
