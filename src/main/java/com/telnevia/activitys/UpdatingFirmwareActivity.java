package com.telnevia.activitys;

import android.app.Activity;

public class UpdatingFirmwareActivity extends Activity {
}
