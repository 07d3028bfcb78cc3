package com.telnevia.opencamera.CameraController;

import android.hardware.Camera;
import android.view.SurfaceHolder;

/*
 * One opened camera (android.hardware.Camera): preview, zoom and JPEG pictures.
 */
public class CameraController {
	private Camera camera;

	public interface PictureCallback {
		void onPictureTaken(byte[] data);
	}

	/* cameraId -1: there is no camera to open.
	 */
	public CameraController(int cameraId) throws CameraControllerException {
		if (cameraId < 0) {
			throw new CameraControllerException();
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			throw new CameraControllerException();
		}
		if (camera == null) {
			throw new CameraControllerException();
		}
	}

	public void release() {
		camera.release();
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws CameraControllerException {
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			throw new CameraControllerException();
		}
	}

	public void startPreview() throws CameraControllerException {
		try {
			camera.startPreview();
		} catch (RuntimeException e) {
			throw new CameraControllerException();
		}
	}

	/* 0 when the camera can't zoom.
	 */
	public int getMaxZoom() {
		Camera.Parameters parameters = camera.getParameters();
		return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
	}

	public int getZoom() {
		return camera.getParameters().getZoom();
	}

	public void setZoom(int zoom) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setZoom(zoom);
		camera.setParameters(parameters);
	}

	/* The preview stops while the picture is taken and starts again before picture hears of it.
	 * Fails while another picture is being taken.
	 */
	public void takePicture(final PictureCallback picture) throws CameraControllerException {
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					cam.startPreview();
					picture.onPictureTaken(data);
				}
			});
		} catch (RuntimeException e) {
			throw new CameraControllerException();
		}
	}
}
