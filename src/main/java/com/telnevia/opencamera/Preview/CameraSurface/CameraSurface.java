package com.telnevia.opencamera.Preview.CameraSurface;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

import com.telnevia.opencamera.CameraController.CameraController;

public interface CameraSurface {
	/* Returns the view of this surface.
	 */
	public View getView();

	/* Sets this surface as the preview display for the camera controller.
	 */
	public void setPreviewDisplay(final CameraController camera_controller);

	/* Sets the video recorder that should use this surface.
	 */
	public void setVideoRecorder(final MediaRecorder video_recorder);

	/* Applies a transform to the preview.
	 */
	void setTransform(Matrix matrix);

}
