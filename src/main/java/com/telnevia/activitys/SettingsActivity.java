/*
 * Settings screen for a gimbal. It opens the sub-settings screens, toggles roll auto-adjust and
 * resets the device by sending command packets over the UART profile. Clicks post messages to
 * fyHandler, which runs on the main thread, shows or hides the loading dialog and sets sendState.
 * A background loop created in onResume reads sendState every 200 ms, writes packets through
 * MainActivity.mService only while connected, and posts UI changes back through mHandler. onStop
 * resets sendState to 0 and onDestroy interrupts the loop. A device reset also writes default
 * remote-control values to the default SharedPreferences.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnevia.dialog.LoadingDialog;
import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.Const;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.gimbalCmd.remoteDataStream;

public class SettingsActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Message codes sent to fyHandler. The handler turns the start, stop and reset codes into the
	 * sendState values 2, 3 and 4.
	 */
	private static final byte MSG_SEND_START_ADJUST_CMD = 1;
	private static final byte MSG_SEND_STOP_ADJUST_CMD = 2;
	private static final byte MSG_SEND_RECOVER_EQUIPMENT = 3;
	private static final byte MSG_SEND_RESET_DEVICE = 4;
	
	private LinearLayout electricLayout,followLayout,cameraLayout,remoteLayout,resetDeviceLayout;
	private String productName;
	private TextView productNameView;
	private ImageView backBtn;
	private ToggleButton adjustRollBtn;
	private ParseGimbalCmdUtil gimbalCmd = new ParseGimbalCmdUtil();
	private LoadingDialog mloadingDialog;
	
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run
	 * there. This is what lets the send thread touch views safely through it.
	 */
	private fyHandler mHandler = new fyHandler();
	private Thread mSendThread = null;
	/**
	 * Written and read only by the send thread. It holds the last packet built.
	 */
	private byte[] sendPacket;
	private remoteDataStream dataStream = new remoteDataStream();
	/**
	 * Shared state of the send loop. 0 waits for gimbalState 10, 1 waits for it to leave 10, 2 and
	 * 3 send one adjust command, 4 to 7 run the reset sequence, 8 waits for a posted runnable to set
	 * 0. The handler and posted runnables set it on the main thread; the send thread reads and
	 * advances it.
	 */
	private volatile int sendState = 0;
	private SharedPreferences sharedPreferences = null;
	/**
	 * Taken once in onCreate and reused by the reset case of fyHandler.
	 */
	SharedPreferences.Editor editor = null;
	/**
	 * Shared instance whose gimbalState the send thread polls. The loop logs the value 10 as
	 * calibration in progress.
	 */
	private ParseGimbalCmdUtil parseGimbalCmd = ParseGimbalCmdUtil.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		System.out.println("setting on create");
		
		productName = getIntent().getStringExtra("product_name");
		
		electricLayout = (LinearLayout) findViewById(R.id.electricLayout);
		followLayout = (LinearLayout) findViewById(R.id.followLayout);
		cameraLayout = (LinearLayout) findViewById(R.id.cameraLayout);
		remoteLayout = (LinearLayout) findViewById(R.id.remoteLayout);
		resetDeviceLayout = (LinearLayout) findViewById(R.id.restore_settingsLayout);
		backBtn = (ImageView) findViewById(R.id.backBtn);
		productNameView = (TextView) findViewById(R.id.productname);
		
		productNameView.setText(productName);
		
		adjustRollBtn = (ToggleButton) findViewById(R.id.adjustBtn);
		adjustRollBtn.setOnClickListener(this);
		// onClick sends the commands and onCheckedChanged only logs. A programmatic
		// setChecked(false) fires onCheckedChanged but not onClick, so it never sends a stop
		// command.
		adjustRollBtn.setOnCheckedChangeListener(this);
		
		electricLayout.setOnClickListener(this);
		followLayout.setOnClickListener(this);
		cameraLayout.setOnClickListener(this);
		remoteLayout.setOnClickListener(this);
		resetDeviceLayout.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		productNameView.setOnClickListener(this);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
	}
	
	/**
	 * Starts a loop that wakes every 200 ms and acts on sendState, until onDestroy interrupts it.
	 * All UI work is posted to mHandler, because views and dialogs must be touched on the main
	 * thread.
	 */
	private void createThread(){
		mSendThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// 线程休眠间隔
					try {
						// The loop sleeps before acting, so a newly set state is handled 200 ms
						// later at most.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// onDestroy's interrupt ends the loop here. An interrupt that arrives
						// while a case runs leaves the flag set, so the next sleep throws at once.
						return;
					}
					//  发送uart数据
					switch(sendState){
					case 0:
						// This check runs even without a button press. If the gimbal starts
						// calibrating on its own, states 1 and 0 still close the dialog and
						// uncheck the button when it finishes.
						if(parseGimbalCmd.gimbalState == 10){
							System.out.println("正在校准");
							sendState = 1;
						}
						break;
					case 1:
						System.out.println(" simbal " + parseGimbalCmd.gimbalState);
						if(parseGimbalCmd.gimbalState == 10){
							System.out.println("正在校准");
							break;
						}
						// The 500 ms delay lets the gimbal settle before the UI is reset.
						// sendState is cleared at once so polling starts again without waiting for
						// it.
						mHandler.postDelayed(new Runnable(){
							public void run(){
								cancleRoundProcessDialog();
								adjustRollBtn.setChecked(false);
							}
						},500);
						sendState = 0;
						break;		
					case 2:
						// Writes only while the UART profile is connected. Otherwise the command
						// is dropped, yet sendState still returns to 0 after 200 ms. Until then 8 keeps
						// the next tick from sending it again.
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(Const.MSG_APP_SEND_TO_GIMBAL_CLASS,Const.MSG_APP_CHANGE_WORK_MODE_ID,new byte[]{3,1});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						mHandler.postDelayed(new Runnable(){
							public void run(){
								sendState = 0;
							}
						},200);
						sendState = 8;
						break;
					case 3:
						// Same as case 2, with the second payload byte 0 instead of 1.
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(Const.MSG_APP_SEND_TO_GIMBAL_CLASS,Const.MSG_APP_CHANGE_WORK_MODE_ID,new byte[]{3,0});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						mHandler.postDelayed(new Runnable(){
							public void run(){
								sendState = 0;
							}
						},200);
						sendState = 8;
						break;
					//  重置设备
					case 4:
						// Each tick sends one of three reset packets. Only the first argument
						// differs (0, 1, 2), so the packets go out 200 ms apart through states 4,
						// 5 and 6.
						sendPacket = SendCmdToGimbal.sendCmdToGimbal((byte)0,(byte)67,new byte[]{-75,98});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						sendState = 5;
						break;
					case 5:
						sendPacket = SendCmdToGimbal.sendCmdToGimbal((byte)1,(byte)67,new byte[]{-75,98});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						sendState = 6;
						break;
					case 6:
						sendPacket = SendCmdToGimbal.sendCmdToGimbal((byte)2,(byte)67,new byte[]{-75,98});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						sendState = 7;
						break;
					case 7:
						// The dialog stays up for 3 s after the last reset packet. State 8 keeps
						// the loop idle until the runnable sets 0.
						mHandler.postDelayed(new Runnable(){
							public void run(){
								cancleRoundProcessDialog();
								sendState = 0;
							}
						},3000);
						sendState = 8;
						break;
					}
				}
			}
		});
		mSendThread.start();
	}
	
	@Override
	protected void onStart() {
		System.out.println("setting on start");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		System.out.println("restart ");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// One send thread for the life of the screen, however often it comes back.
		if (mSendThread == null) {
			createThread();
		}
		System.out.println("setting on resume");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// If the screen stops part way through a sequence, for example in state 5, the loop
		// returns to polling and the remaining steps are not run. A runnable posted earlier can
		// still close the dialog or set 0 later.
		sendState = 0;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		System.out.println("setting on destroy");
		if (mSendThread != null) {
			mSendThread.interrupt();
		}
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.electricLayout:	/* 电机 */
			Intent intent1 = new Intent(SettingsActivity.this,SettingsElectricActivity.class);
			startActivity(intent1);
			break;
		case R.id.followLayout:		/* 跟随 */
			Intent intent2 = new Intent(SettingsActivity.this,Settings_follow_Activity.class);
			startActivity(intent2);
			break;
		case R.id.cameraLayout:		/* 相机设置 */
			Intent intent3 = new Intent(SettingsActivity.this,Settings_camera_Activity.class);
			startActivity(intent3);
			break;
		case R.id.remoteLayout:		/* 遥杆设置 */
			Intent remoteSet = new Intent(SettingsActivity.this,SettingsRemoteActivity.class);
			startActivity(remoteSet);
			break;
		case R.id.adjustBtn:		/* 水平校准 */
			// A new start or stop drops what the last one left pending, its 60 s fallback too.
			mHandler.removeCallbacksAndMessages(null);
			if(adjustRollBtn.isChecked()){
				System.out.println("启动自动校准横滚");
				
				// The message is sent after removeCallbacksAndMessages, so it is not cleared along
				// with the old callbacks. A normal run: the handler sets 2, the next tick sends
				// and sets 8, 200 ms later 0, the gimbal reports 10 and the state becomes 1, and
				// 500 ms after the gimbal leaves 10 the button unchecks.
				mHandler.obtainMessage(MSG_SEND_START_ADJUST_CMD).sendToTarget();

				// Fallback in case the gimbal never reports 10 and then leaves it. It unchecks the
				// button without sending a stop command, because setChecked does not call onClick.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						adjustRollBtn.setChecked(false);
						cancleRoundProcessDialog();
					}
				}, 60000);
					
			}else{
				System.out.println("正在停止自动校准横滚");
				
				mHandler.obtainMessage(MSG_SEND_STOP_ADJUST_CMD).sendToTarget();
			}
			break;
			
		case R.id.restore_settingsLayout:		/*恢复设置*/
			showComfirmResetDeviceDialog();
			break;
			
		case R.id.backBtn:
		// Tapping the title closes the screen just as the back arrow does.
		case R.id.productname:
			finish();
			break;
		default:break;
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires for user toggles and for the setChecked(false) calls in the posted runnables. It
		// only logs.
		switch(buttonView.getId()){
		case R.id.adjustBtn:
			if(isChecked){
				System.out.println("已经启动自动校准横滚");
			}else{
				System.out.println("已经停止自动校准横滚");
			}
			break;
		default:break;
		}
	}
	
	/**
	 * @Title: showComfirmResetDeviceDialog
	 * @Description: 显示恢复设备设置的确认对话框
	 */
	private void showComfirmResetDeviceDialog() {
		// Reuses the dialog_update_success layout: backBtn confirms the reset and exitBtn,
		// relabeled and made visible, cancels.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_update_success,
				null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		TextView message = (TextView) view.findViewById(R.id.warningTextView);
		message.setText(R.string.str_reset_device_setting);
		final Button returnBtn = (Button) view.findViewById(R.id.backBtn);
		final Button closeBtn = (Button) view.findViewById(R.id.exitBtn);
		closeBtn.setText(R.string.cancelText);
		closeBtn.setVisibility(View.VISIBLE);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset starts through fyHandler, the same path as the adjust commands, so the
				// dialog and sendState change together.
				mHandler.obtainMessage(MSG_SEND_RESET_DEVICE).sendToTarget();
				dialog.dismiss();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		dialog.show();
		// Applied after show and still in effect. The back key cannot dismiss the dialog, so only
		// its two buttons can.
		dialog.setCancelable(false);
	}
	
	/**
	 * @Title: showRoundProcessDialog
	 * @Description: 显示环形进度条
	 */
	public void showRoundProcessDialog() {
		try {
			// Any dialog already showing is cancelled first, so at most one loading dialog is held
			// in mloadingDialog.
			if (mloadingDialog != null) {
				mloadingDialog.cancel();
				mloadingDialog = null;
			}
			mloadingDialog = new LoadingDialog(this, R.style.loadingDialog);
			mloadingDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * @Title: cancleRoundProcessDialog
	 * @Description: 关闭环形进度条对话框
	 */
	public void cancleRoundProcessDialog() {
		try {
			// Nulling the field makes a second call, such as the 60 s fallback after the loop has
			// already closed the dialog, do nothing.
			if (mloadingDialog != null) {
				mloadingDialog.cancel();
				mloadingDialog = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Runs on the main thread and is the only place that starts the adjust, stop and reset states.
	 * The send thread picks each one up within 200 ms.
	 */
	private class fyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_START_ADJUST_CMD:
				showRoundProcessDialog();
				sendState = 2;
				break;
			case MSG_SEND_STOP_ADJUST_CMD:
				cancleRoundProcessDialog();
				// The dialog closes at once on stop, because no completion is awaited for case 3.
				sendState = 3;
				break;
			case MSG_SEND_RESET_DEVICE:
				showRoundProcessDialog();
				sendState = 4;
				// The defaults are written when the reset starts, before any reset packet is sent,
				// and apply() stores them asynchronously.
				editor.putBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), false);
				editor.putBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), false);
				editor.putBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(),false);
				editor.putBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect(), false);
				editor.putInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), 50);
				editor.putInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), 50);
				editor.apply();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
