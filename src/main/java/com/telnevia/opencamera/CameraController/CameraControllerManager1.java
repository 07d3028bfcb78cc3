/*
 * Answers CameraControllerManager's queries through android.hardware.Camera: the camera count, and
 * whether a camera faces front according to its CameraInfo.
 */
package com.telnevia.opencamera.CameraController;

import android.hardware.Camera;

/*
 * The device's cameras as android.hardware.Camera lists them.
 */
public class CameraControllerManager1 extends CameraControllerManager {
	@Override
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	@Override
	public boolean isFrontFacing(int cameraId) {
		Camera.CameraInfo camera_info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, camera_info);
		return camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}
}
