/*
 * Hands this view's own SurfaceHolder to whichever user of the preview asks for it: the camera
 * controller for the preview, or a MediaRecorder for recording. Both therefore draw into the one
 * surface that the callback given to the constructor watches.
 */
package com.telnevia.opencamera.Preview.CameraSurface;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telnevia.opencamera.CameraController.CameraController;
import com.telnevia.opencamera.CameraController.CameraControllerException;

/*
 * The preview on a SurfaceView; callback hears when its surface is created and destroyed.
 */
public class MySurfaceView extends SurfaceView implements CameraSurface {
	private static final String TAG = "MySurfaceView";

	public MySurfaceView(Context context, SurfaceHolder.Callback callback) {
		super(context);
		// The callback is registered in the constructor, before the view is attached, so it hears
		// the first surfaceCreated.
		getHolder().addCallback(callback);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setPreviewDisplay(CameraController camera_controller) {
		try {
			camera_controller.setPreviewDisplay(getHolder());
		} catch (CameraControllerException e) {
			// A failure is only logged, so the caller gets no exception and cannot tell that the
			// display was not set.
			Log.e(TAG, "failed to set preview display", e);
		}
	}

	@Override
	public void setVideoRecorder(MediaRecorder video_recorder) {
		video_recorder.setPreviewDisplay(getHolder().getSurface());
	}

	/* A SurfaceView can't transform its content: the view itself is scaled and moved.
	 */
	@Override
	public void setTransform(Matrix matrix) {
		// Only scale and translation are read from the matrix, so any rotation or skew in it is
		// dropped.
		float[] values = new float[9];
		matrix.getValues(values);
		// The pivot is set to the top-left corner so that scaling works like a matrix with its
		// origin at 0,0: with scale 2 and translation 10, content x 5 lands at 20.
		setPivotX(0);
		setPivotY(0);
		setScaleX(values[Matrix.MSCALE_X]);
		setScaleY(values[Matrix.MSCALE_Y]);
		setTranslationX(values[Matrix.MTRANS_X]);
		setTranslationY(values[Matrix.MTRANS_Y]);
	}
}
