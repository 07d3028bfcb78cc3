/*
 * Abstract source for the camera count and for whether a given camera id faces the front.
 */
package com.telnevia.opencamera.CameraController;

public abstract class CameraControllerManager {
	
	abstract public int getNumberOfCameras();
	abstract public boolean isFrontFacing(int cameraId);
	
	
}
