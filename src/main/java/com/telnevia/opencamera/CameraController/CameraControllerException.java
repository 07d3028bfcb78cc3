package com.telnevia.opencamera.CameraController;

/*
 * Exception thrown if there is a problem opening or setting up the camera.
 */
public class CameraControllerException extends Exception {
	private static final long serialVersionUID = 7904697847749213106L;
}
