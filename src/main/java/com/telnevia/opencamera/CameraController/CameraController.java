package com.telnevia.opencamera.CameraController;

public class CameraController {
}
