/*
 * Drives a Bluetooth gimbal from an on-screen joystick and a row of mode buttons. onCreate wires
 * the views, resolves the device from intent extras, and starts a 500 ms timer and SendCMDThread.
 * The timer posts UI refresh messages to fyHandler and retries the connection through
 * MainActivity.mService. The thread polls the volatile sendState every 20 ms to send joystick
 * packets, a mode change or a power read. Clicks and lifecycle callbacks steer that thread only by
 * writing sendState, and STOP in onDestroy ends its loop.
 */
package com.telnevia.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.dialog.LoadingDialog;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.Const;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.joystick.JoystickSurfaceView;
import com.telnevia.opencamera.CameraMainActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener and joystick callback, so every button and stick event
 * arrives on its methods.
 */
public class RemoteControlPanelActivity extends Activity implements
		View.OnClickListener, JoystickSurfaceView.JoystickCallback {
	private static final String TAG = "REMOTE_PANAL";

	private static final String PRO_NAME_EXTRA = "product_name";

	/**
	 * Reconnect budget used by the timer: counts 1 to 10 each call connect, count 11 shows a toast
	 * and finishes, and after that the count stays above the limit so nothing more happens.
	 */
	private static final int MAX_RECONNECT = 10;

	/**
	 * These static flags are reloaded from preferences in onResume and shape every joystick packet
	 * in processJoystickData; being static, they are shared by all instances of this activity.
	 */
	public static boolean invert_pitch_data = false;
	public static boolean invert_yaw_data = false;
	public static boolean switch_control_data = false;
	public static boolean both_control_data = false;

	// Message 消息相关
	private static final byte MSG_HANDLER_UPDATE_UI = 0x01;
	private static final byte REQUEST_CODE_GO_TO_UPDATING_ACTIVITY = 0x01;

	/**
	 * sendState values: NULL keeps the send loop polling but matches no case, so nothing is sent;
	 * STOP ends the loop; CHECK_POWER is a one-shot that falls back to REMOTE_DATA.
	 */
	private static final byte MSG_SEND_STATE_NULL = 0x00;
	private static final byte MSG_SEND_STATE_REMOTE_DATA = 0x01;
	private static final byte MSG_SEND_STATE_CHANGE_MODE = 0x02;
	private static final byte MSG_SEND_STATE_STOP = 0x03;
	private static final byte MSG_SEND_STATE_CHECK_POWER = 0x08;

	private Button directionTrackingBtn; // 方向跟随
	private Button dirAndPitchTrackingBtn; // 方向和 Pitch 跟随
	private Button directionLockBtn; // 方向锁定
	private Button invertBtn; // 反转
	private Button sleepBtn; // 休眠
	private Button resetBtn; // 复位
	private Button goOtherGimbal;
	private Button goUpdateFirmwareBtn;
	private Button goSettingBtn;
	private ImageButton productNameImageButton;
	private TextView productNameTextView;

	/**
	 * The highlighted mode button and its icon, kept so resetWorkingMode can restore their normal
	 * look before another is highlighted.
	 */
	private Button currentPressedBtn = null;
	private ImageView currentPressedBtnIcon = null;

	private ImageView batteryView = null;

	private String connect_device_name = null;
	private String connect_device_addr = null;

	private Thread sendCmdThread = null;

	private Timer updateUiTimer;

	/**
	 * Written by the UI thread, by handler runnables and by the send thread itself; volatile so
	 * the send loop sees each change on its next pass.
	 */
	public volatile int sendState = MSG_SEND_STATE_REMOTE_DATA;

	private fyHandler mHandler;
	private int reConnectCount = 0;
	/**
	 * Starts at construction time, so the first periodic power check in the send loop comes at
	 * least 2 s after the activity is created.
	 */
	private long lastCheckPowerTime = System.currentTimeMillis();

	byte[] sendPacket = null;

	private SharedPreferences sharedPreferences = null;
	private SharedPreferences.Editor editor = null;
	private TextView device_name_view;
	private JoystickSurfaceView joystick;

	private String productName;
	private BluetoothDevice mDevice = null;
	private ParseGimbalCmdUtil parseGimbalCmdUtil = ParseGimbalCmdUtil.getInstance();

	/**
	 * False for 1 s after a mode click, so the periodic UI refresh does not overwrite the user's
	 * choice with a gimbal state that predates the command.
	 */
	private boolean highLightGimbalModeBtn = true;
	private LoadingDialog mloadingDialog;

	/**
	 * Percent gains loaded in onResume (default 50); 100 makes full stick deflection reach 550 in
	 * processJoystickData.
	 */
	private int yawSpeedGain = 0;
	private int pitchSpeedGain = 0;

	private byte send_cmd_class = Const.MSG_APP_SEND_TO_GIMBAL_CLASS;
	private byte send_cmd_changemode_id = Const.MSG_APP_CHANGE_WORK_MODE_ID;// 切换模式指令 cmdID

	/**
	 * Set by onClick before sendState becomes CHANGE_MODE; because sendState is volatile, the send
	 * thread that reads CHANGE_MODE also sees these two bytes.
	 */
	private byte send_cmd_payload = 0;
	private byte send_cmd_content = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control_panel);
		directionTrackingBtn = (Button) findViewById(R.id.directionTrackingBtn);
		dirAndPitchTrackingBtn = (Button) findViewById(R.id.dirAndPitchTrackingBtn);
		directionLockBtn = (Button) findViewById(R.id.directionLockBtn);
		invertBtn = (Button) findViewById(R.id.invertBtn);
		sleepBtn = (Button) findViewById(R.id.sleepBtn);
		resetBtn = (Button) findViewById(R.id.resetBtn);
		goOtherGimbal = (Button) findViewById(R.id.goOtherYuntaiBtn);
		goUpdateFirmwareBtn = (Button) findViewById(R.id.goUpdateFirmwareBtn);
		goSettingBtn = (Button) findViewById(R.id.goSettingBtn);
		productNameImageButton = (ImageButton) findViewById(R.id.productNameImageButton);
		productNameTextView = (TextView) findViewById(R.id.productNameTextView);

		productNameImageButton.setOnClickListener(this);
		directionTrackingBtn.setOnClickListener(this);
		dirAndPitchTrackingBtn.setOnClickListener(this);
		directionLockBtn.setOnClickListener(this);
		invertBtn.setOnClickListener(this);
		sleepBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		goUpdateFirmwareBtn.setOnClickListener(this);
		goSettingBtn.setOnClickListener(this);
		goOtherGimbal.setOnClickListener(this);

		joystick = (JoystickSurfaceView) this
				.findViewById(R.id.joystickSurfaceViewId);
		joystick.setCallback(this);

		device_name_view = (TextView) findViewById(R.id.device_name_text);

		Intent intent = getIntent();
		productName = intent.getStringExtra(PRO_NAME_EXTRA);

		connect_device_name = intent.getStringExtra("device_name");
		connect_device_addr = intent.getStringExtra("device_addr");

		// getRemoteDevice rejects a malformed address with IllegalArgumentException, so a bad
		// device_addr extra stops onCreate here.
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connect_device_addr);

		device_name_view.setText(connect_device_name);
		productNameTextView.setText(productName);

		Log.i(getClass().getName(), productName);

		batteryView = (ImageView) findViewById(R.id.battery);

		mHandler = new fyHandler();

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(RemoteControlPanelActivity.this);
		editor = sharedPreferences.edit();

		// Runs on the timer thread after 100 ms, then every 500 ms, so UI work is routed through
		// mHandler rather than done here.
		updateUiTimer = new Timer();
		updateUiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.obtainMessage(MSG_HANDLER_UPDATE_UI).sendToTarget();

				if (MainActivity.mState == MainActivity.UART_PROFILE_DISCONNECTED) {
					// Trace: while disconnected, ticks 1 to 10 each try connect; tick 11 pushes
					// the count past 10 and closes the screen.
					if (reConnectCount <= MAX_RECONNECT) {
						Log.e(TAG, "try reconnect bluetooth");
						reConnectCount++;
						if (reConnectCount > MAX_RECONNECT) {
							// Toast and finish are posted to the handler because this code is not
							// on the UI thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											RemoteControlPanelActivity.this,
											R.string.try_max_reconnect_count,
											Toast.LENGTH_LONG).show();
									finish();
								}
							});
						} else {
							MainActivity.mService.connect(connect_device_addr);
						}
					}
				} else if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
					// Any tick that finds the link up restores the full reconnect budget.
					reConnectCount = 0;
				}
			};
		}, 100, 500);

		sendCmdThread = new SendCMDThread();
		sendCmdThread.start();

		Log.i(TAG, "onCreate" + "sendState: " + sendState);
	}

	private void checkPower() {
		Log.i(TAG, "check power");

		// Builds a read-parameter packet asking for power; the handler later reads the result from
		// parseGimbalCmdUtil.gimbalPower.
		sendPacket = SendCmdToGimbal.sendCmdToGimbal(Const.MSG_APP_SEND_TO_GIMBAL_CLASS, Const.MSG_APP_READ_PARAM, new byte[]{Const.MSG_APP_READ_POWER_PAYLIOAD});
		if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
			MainActivity.mService.writeRXCharacteristic(sendPacket);
		}
	}

	/**
	 * Suspends automatic highlighting for 1 s and closes the loading dialog when that time is up.
	 */
	private void delayShowGimbalMode() {
		highLightGimbalModeBtn = false;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				highLightGimbalModeBtn = true;
				cancleRoundProcessDialog();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// STOP ends the send loop on its next pass, and cancelling the timer first keeps it from
		// reconnecting after the disconnect below.
		sendState = MSG_SEND_STATE_STOP;
		updateUiTimer.cancel();
		Log.i(TAG, "onDestroy" + " mService disconnect" + " set sendState = MSG_SEND_STATE_STOP");
		MainActivity.mService.disconnect();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		System.out.println("Remote onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings may have changed while another screen was shown, so direction flags and speed
		// gains are reread on every resume.
		invert_pitch_data = sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), false);
		invert_yaw_data = sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), false);
		switch_control_data = sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(), false);
		both_control_data = sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect(), false);
		pitchSpeedGain = sharedPreferences.getInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), 50);
		yawSpeedGain = sharedPreferences.getInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), 50);

		// Resumes joystick streaming and gives the reconnect logic a fresh budget.
		sendState = MSG_SEND_STATE_REMOTE_DATA;
		reConnectCount = 0;
		Log.i(TAG, "onResume" + " set sendState = MSG_SEND_STATE_REMOTE_DATA");
	}

	@Override
	protected void onStart() {
		super.onStart();

		System.out.println("Remote onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pausing sending when the screen is hidden; since power checks are only triggered from
		// REMOTE_DATA, they pause too.
		sendState = MSG_SEND_STATE_NULL;
		Log.i(TAG, "onStop" + " set sendState = MSG_SEND_STATE_NULL");
	}

	@Override
	protected void onPause() {
		sendState = MSG_SEND_STATE_NULL;
		Log.i(TAG, "onPause" + " set sendState = MSG_SEND_STATE_NULL");
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.goOtherYuntaiBtn:
				// RESULT_OK then finish; onDestroy then disconnects the Bluetooth service.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.goUpdateFirmwareBtn:
				// Sending stops before the next screen opens; onResume restores it on return.
				sendState = MSG_SEND_STATE_NULL;
				Intent intent = new Intent(RemoteControlPanelActivity.this, UpdatingFirmwareActivity.class);
				intent.putExtra(PRO_NAME_EXTRA, productName);
				startActivityForResult(intent,
						REQUEST_CODE_GO_TO_UPDATING_ACTIVITY);
				break;
			case R.id.goSettingBtn:
				sendState = MSG_SEND_STATE_NULL;
				Intent settingsIntent = new Intent(
						RemoteControlPanelActivity.this,
						SettingsActivity.class);
				settingsIntent.putExtra(PRO_NAME_EXTRA, productName);
				startActivity(settingsIntent);
				break;
			case R.id.productNameImageButton:
				// The camera screen opens only for product names without "MG".
				if (!productName.contains("MG")) {
					Intent camerIntent = new Intent(
							RemoteControlPanelActivity.this,
							CameraMainActivity.class);
					startActivity(camerIntent);
				}
				break;
			case R.id.directionTrackingBtn:
				// Each mode button shows the dialog, highlights itself, blocks automatic
				// highlighting for 1 s, then sets payload and content before flipping sendState so
				// the send thread reads a complete command.
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_WORK_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_WORK_PAYLIOAD_YAW_TRACK;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			case R.id.dirAndPitchTrackingBtn:
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_WORK_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_WORK_PAYLIOAD_YAW_PITCH_TRACK;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			case R.id.directionLockBtn:
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_WORK_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_WORK_PAYLIOAD_LOCK;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			case R.id.sleepBtn:
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_USE_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_USE_PAYLIOAD_DORMANT;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			case R.id.invertBtn:
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_USE_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_USE_PAYLIOAD_INVERT;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			case R.id.resetBtn:
				showRoundProcessDialog();
				pressWorkingModeBtn((Button) v);
				delayShowGimbalMode();
				send_cmd_payload = Const.MSG_APP_CHANGE_USE_PAYLIOAD;
				send_cmd_content = Const.MSG_APP_CHANGE_USE_PAYLIOAD_RESET;
				sendState = MSG_SEND_STATE_CHANGE_MODE;
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_GO_TO_UPDATING_ACTIVITY:
				switch (resultCode) {
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back gives the same RESULT_OK as the switch-gimbal button.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	private void pressWorkingModeBtn(Button btn) {
		// The old highlight is cleared first; for an id not listed below the old icon stays
		// referenced but has already been restored by this reset.
		resetWorkingMode();

		currentPressedBtn = btn;
		switch (btn.getId()) {
			case R.id.directionTrackingBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.dir_tracking_ico);
				currentPressedBtnIcon
						.setImageResource(R.drawable.direction_tracking_1);
				break;
			case R.id.dirAndPitchTrackingBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.dir_pitch_ico);
				currentPressedBtnIcon.setImageResource(R.drawable.direction_360_press);
				break;
			case R.id.directionLockBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.dir_lock_ico);
				currentPressedBtnIcon.setImageResource(R.drawable.direction_lock_1);
				break;
			case R.id.sleepBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.sleep_ico);
				currentPressedBtnIcon.setImageResource(R.drawable.sleep1);
				break;
			case R.id.invertBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.invert_ico);
				currentPressedBtnIcon.setImageResource(R.drawable.invert_1);
				break;
			case R.id.resetBtn:
				currentPressedBtnIcon = (ImageView) this
						.findViewById(R.id.reset_ico);
				currentPressedBtnIcon.setImageResource(R.drawable.reset_1);
				break;
			default:
				break;
		}
		currentPressedBtn.setBackgroundResource(R.drawable.big_btn_press_bg);
		currentPressedBtn.setTextColor(getResources().getColor(
				R.color.font_color_white));
	}

	@SuppressLint("NewApi")
	private void resetWorkingMode() {
		// Nothing to restore until a mode button has been highlighted once.
		if (currentPressedBtn == null || currentPressedBtnIcon == null) {
			return;
		}

		currentPressedBtn.setBackgroundResource(R.drawable.big_btn_bg);
		currentPressedBtn.setTextColor(getResources().getColor(
				R.color.font_color_dark));

		switch (currentPressedBtnIcon.getId()) {
			case R.id.dir_lock_ico:
				currentPressedBtnIcon.setImageResource(R.drawable.direction_lock);
				break;
			case R.id.dir_tracking_ico:
				currentPressedBtnIcon.setImageResource(R.drawable.direction_tracking);
				break;
			case R.id.dir_pitch_ico:
                currentPressedBtnIcon.setImageResource(R.drawable.direction_360);
				break;
			case R.id.sleep_ico:
				currentPressedBtnIcon.setImageResource(R.drawable.sleep);
				break;
			case R.id.invert_ico:
				currentPressedBtnIcon.setImageResource(R.drawable.invert);
				break;
			case R.id.reset_ico:
				currentPressedBtnIcon.setImageResource(R.drawable.reset);
				break;
			default:
				break;
		}
	}

	public void showRoundProcessDialog() {
		try {
			// Any open dialog is cancelled before a new one, so at most one loading dialog is
			// held; exceptions from showing are swallowed.
			if (mloadingDialog != null) {
				mloadingDialog.cancel();
				mloadingDialog = null;
			}

			mloadingDialog = new LoadingDialog(this, R.style.loadingDialog);
			mloadingDialog.show();
		} catch (Exception e) {
		}
	}

	public void cancleRoundProcessDialog() {
		try {
			if (mloadingDialog != null) {
				mloadingDialog.cancel();
				mloadingDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns the stored stick angle and radius into a yaw and pitch speed packet: a direction pick,
	 * optional diagonals, inversion, axis swap, then gain scaling.
	 */
	private byte[] processJoystickData(int angle, int radius) throws IOException {
		short pitch = 0;
		short yaw = 0;

		int dir = joystick.calcDirectionByDegrees(angle, 30);

		// Straight directions move one axis; any direction not handled here or in the diagonal
		// switch leaves both axes at 0.
		switch (dir) {
			case JoystickSurfaceView.DIRECTION_TOP:
				pitch = (short) radius;
				break;
			case JoystickSurfaceView.DIRECTION_RIGHT:
				yaw = (short) radius;
				break;
			case JoystickSurfaceView.DIRECTION_BOTTOM:
				pitch = (short) -radius;
				break;
			case JoystickSurfaceView.DIRECTION_LEFT:
				yaw = (short) -radius;
				break;
			default:
				break;
		}

		// Diagonals drive both axes only when both_control_data is set; otherwise a diagonal sends
		// zero speed.
		if (both_control_data) {
			switch (dir) {
				case JoystickSurfaceView.DIRECTION_TOP_RIGHT:
                    pitch = (short) radius;
                    yaw = (short) radius;
					break;
				case JoystickSurfaceView.DIRECTION_BOTTOM_RIGHT:
					pitch = (short) -radius;
                    yaw = (short) radius;
					break;
				case JoystickSurfaceView.DIRECTION_TOP_LEFT:
					pitch = (short) radius;
                    yaw = (short) -radius;
					break;
				case JoystickSurfaceView.DIRECTION_BOTTOM_LEFT:
					pitch = (short) -radius;
                    yaw = (short) -radius;
					break;
				default:
					break;
			}
		}

		// Inversion is applied before the swap, so each flag acts on the stick axis it is named
		// after, and the swapped value then gets the other axis's gain.
		if (invert_pitch_data) {
			pitch = (short) -pitch;
		}
		if (invert_yaw_data) {
			yaw = (short) -yaw;
		}
		if (switch_control_data) {
			short tmp = pitch;
			pitch = yaw;
			yaw = tmp;
		}

		// Multiplying before dividing keeps integer precision: gain 50, radius 100, total radius
		// 200 gives 50*100/100*550/200 = 137; gain 100 at full deflection gives 550.
		pitch = (short) (pitchSpeedGain * pitch / 100 * 550 / joystick.getTotalRadius()); // 按速度增益缩放，用于控制速度
		yaw = (short) (yawSpeedGain * yaw / 100 * 550 / joystick.getTotalRadius());

		Log.e(TAG, "pitch " + pitch + " yaw " + yaw);
		return SendCmdToGimbal.makeJoystickCmd(yaw, pitch);
	}

	/**
	 * Latest stick position, written by the joystick callbacks and read by the send thread each
	 * pass; radius 0 means centered.
	 */
	private int degrees;
	private int radius;

	@Override
	public void onJoystickStartMove() {

	}

	@Override
	public void onJoystickDirectionChange(int degrees, int radius) {
		this.degrees = degrees;
		this.radius = radius;
	}

	@Override
	public void onJoystickBackToCenter() {
		// Zeroing the radius makes the next packet carry zero speed and re-enables periodic power
		// checks.
		degrees = 0;
		radius = 0;
	}

	/**
	 * Background sender; it exits only once sendState reads STOP.
	 */
	private class SendCMDThread extends Thread {
		@Override
		public void run() {
			// One power read at start so the battery icon has data before any periodic check.
			checkPower();

			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			while (sendState != MSG_SEND_STATE_STOP) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Power is only checked while the stick is centered and at least 2 s after the
				// last check, so it never interrupts a moving stream.
				if (sendState == MSG_SEND_STATE_REMOTE_DATA && radius == 0 && (System.currentTimeMillis() - lastCheckPowerTime) > 2000) {
					sendState = MSG_SEND_STATE_CHECK_POWER;
					lastCheckPowerTime = System.currentTimeMillis();
				}

				switch (sendState) {

					case MSG_SEND_STATE_CHECK_POWER:
						checkPower();
						// Sending goes straight back to joystick data after a single power
						// request, unless a mode command, a pause or the end came meanwhile.
						if (sendState == MSG_SEND_STATE_CHECK_POWER) {
							sendState = MSG_SEND_STATE_REMOTE_DATA;
						}
						break;
					case MSG_SEND_STATE_REMOTE_DATA: {// 发送摇杆数据指令
						try {
							// Packets go out every pass while connected, including all-zero ones
							// when the stick is centered.
							if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
								byte[] res = processJoystickData(degrees, radius);
								MainActivity.mService.writeRXCharacteristic(res);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}

					case MSG_SEND_STATE_CHANGE_MODE: // 发送切换模式指令
					{
						// sendState stays CHANGE_MODE until a posted runnable changes it, so this
						// packet is resent every pass for about 200 ms and a runnable is posted
						// each time; the later runnables find another state and do nothing.
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							sendPacket = SendCmdToGimbal.sendCmdToGimbal(send_cmd_class, send_cmd_changemode_id, new byte[]{send_cmd_payload, send_cmd_content});
							Log.e(TAG, "send change mode cmd");
							long time = System.currentTimeMillis();
							MainActivity.mService.writeRXCharacteristic(sendPacket);
							time = System.currentTimeMillis() - time;
							Log.e(TAG, "send change mode cms used time: " + time);
						}

						// 200ms 后恢复发送摇杆数据, unless a pause (NULL) or the end (STOP) came meanwhile
						mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (sendState == MSG_SEND_STATE_CHANGE_MODE) {
                                    sendState = MSG_SEND_STATE_REMOTE_DATA;
                                }
                            }
                        }, 200);
						break;
					}
				}
			}
		}
	}

	// 界面处理类
	private class fyHandler extends Handler {

		/**
		 * Runs on the thread that created the handler (the UI thread in onCreate) and refreshes
		 * the mode highlight and battery icon from the parsed gimbal status.
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				// After this case the code falls through to default, which only breaks.
				case MSG_HANDLER_UPDATE_UI: {

					// 更新云台模式按钮

					Log.e(TAG, "gimbal state: " + parseGimbalCmdUtil.gimbalState);

					// Only four gimbal states map to buttons; invert and reset are highlighted
					// only by clicks.
					switch (parseGimbalCmdUtil.gimbalState) {
						case Const.MSG_GIMBAL_STATE_LOCK_MODE: // 水平锁定
							if (highLightGimbalModeBtn) {
								pressWorkingModeBtn(directionLockBtn);
							}
							break;
						case Const.MSG_GIMBAL_STATE_YAW_TRACK_MODE: // 水平跟随
							if (highLightGimbalModeBtn) {
								pressWorkingModeBtn(directionTrackingBtn);
							}
							break;
						case Const.MSG_GIMBAL_STATE_YAW_PITCH_MODE: // 垂直和水平跟随
							if (highLightGimbalModeBtn) {
								pressWorkingModeBtn(dirAndPitchTrackingBtn);
							}
							break;
						case Const.MSG_GIMBAL_STATE_DORMANT_MODE: // 睡眠
							if (highLightGimbalModeBtn) {
								pressWorkingModeBtn(sleepBtn);
							}
							break;
						default:
							break;
					}

					// 更新电量信息
					double power = parseGimbalCmdUtil.gimbalPower / 10.0;

					Log.i(TAG, "云台电压值 " + parseGimbalCmdUtil.gimbalPower + "  " + power);

					if (productName.contains("MG")) {

						// MG products use the 6.5, 7.0 and 7.5 V thresholds; others use 3.3, 3.6
						// and 3.9 V.
						if (power < 6.5) {
							batteryView.setImageResource(R.drawable.battery1);
						} else if (power >= 6.5 && power < 7.0) {
							batteryView.setImageResource(R.drawable.battery2);
						} else if (power >= 7.0 && power < 7.5) {
							batteryView.setImageResource(R.drawable.battery3);
						} else if (power >= 7.5) {
							batteryView.setImageResource(R.drawable.battery4);
						}

					} else {

						if (power < 3.3) {
							batteryView.setImageResource(R.drawable.battery1);
						} else if (power >= 3.3 && power < 3.6) {
							batteryView.setImageResource(R.drawable.battery2);
						} else if (power >= 3.6 && power < 3.9) {
							batteryView.setImageResource(R.drawable.battery3);
						} else if (power >= 3.9) {
							batteryView.setImageResource(R.drawable.battery4);
						}

					}
				}

				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

}
