package com.telnevia.activitys;

import android.app.Activity;

import com.telnevia.gimbal.UartService;

public class MainActivity extends Activity {
	public static final int UART_PROFILE_CONNECTED = 20;
	public static final int UART_PROFILE_DISCONNECTED = 21;
	public static int mState = UART_PROFILE_DISCONNECTED;
	public static UartService mService = null;
}
