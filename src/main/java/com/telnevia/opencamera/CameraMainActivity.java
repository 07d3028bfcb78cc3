package com.telnevia.opencamera;

import android.app.Activity;

public class CameraMainActivity extends Activity {
}
