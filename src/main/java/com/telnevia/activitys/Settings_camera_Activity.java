/*
 * Screen for a gimbal's full-view shooting that shows a speed read from the gimbal, lets the user
 * start or stop full-view shooting on the yaw or pitch axis, and writes a new speed chosen on a
 * wheel. A background thread wakes every 20 ms and sends the request picked by the volatile
 * sendState. Click handlers, lifecycle methods and delayed runnables posted on mHandler change
 * sendState, so together they form a small state machine: read, shoot, set speed, then save. Bytes
 * arriving over the local broadcast are fed one at a time to a ParseGimbalCmdUtil, and a completed
 * reply of class 3 and id 6 updates the speed text. Sending needs MainActivity.mState to be
 * UART_PROFILE_CONNECTED and MainActivity.mService to be set.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.Const;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.view.LoopListener;
import com.telnevia.view.LoopView;

import java.util.ArrayList;

/**
 * 全视摄影
 *
 */

public class Settings_camera_Activity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	 /**
	  * Class and id that parseMsgHandle matches in a completed reply frame; only this pair updates
	  * the speed text.
	  */
	 private static final byte MSG_GIMBAL_REBACK_CMD_CLASS = 0x3;
	 private static final byte MSG_GIMBAL_REBACK_CMD_PARAM_ID = 0x06;
	 
	 /**
	  * Class byte given to every request built in the send loop.
	  */
	 private static final byte MSG_APP_READ_MASTER_FULLVIEW_CLASS = 0x00;
	 private static final byte MSG_APP_READ_SLAVE1_FULLVIEW_CLASS = 0x01;
	 private static final byte MSG_APP_READ_SLAVE2_FULLVIEW_CLASS = 0x02;
	 private static final byte MSG_APP_READ_FULLVIEW_ID = 6;
	 /**
	  * Payload byte of the read request, also sent as the first byte of the set-speed payload.
	  */
	 private static final byte MSG_APP_READ_FULLVIEW_PAYLIOAD = 115;
	 private static final byte MSG_APP_SET_SPEED_ID = 8;
	 
	 
	 /**
	  * Values for sendState; 0, set by onStop, onDestroy and the wheel dialog, matches no case, so
	  * the loop only sleeps.
	  */
	 private static final byte SEND_STATE_READ_FULLVIEW_SPEED = 1;
	 private static final byte SEND_STATE_SET_FULLVIEW_SHOOT = 3;
	 private static final byte SEND_STATE_SET_SPEED = 5;
	 private static final byte SEND_STATE_SAVE_PARAM = 6;
	 
	 
	 /**
	  * Frame parser fed one byte at a time by the receiver; its runClass, runId and buffer are
	  * read in parseMsgHandle after a frame completes.
	  */
	 private ParseGimbalCmdUtil gimbalCmd = new ParseGimbalCmdUtil();
	 
	 private Thread sendCmdThread = null;
	 /**
	  * Written by the UI thread and by Handler runnables and read every 20 ms by the send thread;
	  * volatile makes each write visible to that thread.
	  */
	 private volatile int sendState = 0;
	 byte sendPacket[] = null;
	 
	 /**
	  * Speed chosen on the wheel, split into a low and a high byte in the SET_SPEED case.
	  */
	 private int setValue = 0;

	 /**
	  * Created with the activity on the main thread, so its delayed runnables run there and change
	  * sendState from outside the send thread.
	  */
	 private fyHandler mHandler = new fyHandler();
	
	 private ImageView backBtn;
	 private TextView speedValue;
	 private ToggleButton yawFullViewBtn;
	 private ToggleButton pitchFullViewBtn;
	 
	 private String value;
		
	 private RelativeLayout.LayoutParams layoutParams;
	 private RelativeLayout rootview;
	   
	 /**
	  * Set when the wheel dialog opens and cleared only by its cancel button; while true the
	  * receiver drops all incoming bytes.
	  */
	 boolean stopReadBt = false;
	 
	 /**
	  * Shoot command payload: selectAxisShoot is 1 for the yaw toggle and 2 for pitch,
	  * fullviewShootOnOff is 1 for on and 0 for off.
	  */
	 private byte selectAxisShoot = 0;
	 private byte fullviewShootOnOff = 0;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		backBtn = (ImageView)findViewById(R.id.backBtn);
		speedValue = (TextView)findViewById(R.id.speedValue);
		yawFullViewBtn = (ToggleButton)findViewById(R.id.yawfullviewBtn);
		pitchFullViewBtn = (ToggleButton)findViewById(R.id.pitchfullviewBtn);
		
		yawFullViewBtn.setOnCheckedChangeListener(this);
		pitchFullViewBtn.setOnCheckedChangeListener(this);
		backBtn.setOnClickListener(this);
		speedValue.setOnClickListener(this);
		
		// Registered here and unregistered in onDestroy, so replies are received for the whole
		// life of the activity, including while it is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		
		// The thread starts idle, because sendState stays 0 until onStart sets the read state.
		createThread();
		
		System.out.println("fullview on create");
		
	}
	

	// Background loop that sends the command matching the current sendState every 20 ms
	private void createThread() {
		
		sendCmdThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Lifecycle methods pause this loop by setting sendState to 0; it ends when
				// onDestroy interrupts it.
				while (true) {

					try {
						// The sleep sets the pace: a state that nothing changes, such as the read
						// state, is sent about fifty times a second.
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						return;
					}

					switch (sendState) {
					case SEND_STATE_READ_FULLVIEW_SPEED:
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_FULLVIEW_CLASS, MSG_APP_READ_FULLVIEW_ID, new byte[] { MSG_APP_READ_FULLVIEW_PAYLIOAD });
						// The packet is built on every pass but written only while the UART
						// profile reports connected.
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {							
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						break;
						
					case SEND_STATE_SET_FULLVIEW_SHOOT:
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_FULLVIEW_CLASS, Const.MSG_APP_CHANGE_WORK_MODE_ID, new byte[] {selectAxisShoot,fullviewShootOnOff});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {							
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						System.out.println(" ");
						for(byte bt: sendPacket){
							System.out.printf("%3x", bt);
						}
						System.out.println(" ");
						
						// Going back to the read state on the same pass means the shoot command
						// goes out once per toggle change.
						sendState = SEND_STATE_READ_FULLVIEW_SPEED;
						
						// Ten seconds later this clears fullviewShootOnOff and sets the read state
						// again; it does not change the toggle shown, and onStop or opening the
						// wheel dialog removes it if still pending.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sendState = SEND_STATE_READ_FULLVIEW_SPEED;
								fullviewShootOnOff = 0;
								
							}
						},10000);
						
						break;
					case SEND_STATE_SET_SPEED:
						// Little-endian split: setValue 20 gives low 0x14 and high 0x00, and 300
						// would give 0x2C and 0x01, though the wheel offers only 0 to 20.
						byte setValueL = (byte)(setValue & 0xff );
						byte setValueH = (byte)((setValue & 0xff00) >> 8);
						// Payload is the read payload byte, a zero byte, then the speed low byte
						// and high byte.
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_FULLVIEW_CLASS, MSG_APP_SET_SPEED_ID, new byte[] {MSG_APP_READ_FULLVIEW_PAYLIOAD,0x00, setValueL, setValueH});
						
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {							
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						// This state is not left at once: each 20 ms pass writes the packet again
						// and posts another 650 ms runnable, so writes repeat until the first
						// runnable switches to SAVE_PARAM, and the later ones keep setting it for
						// a while.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sendState = SEND_STATE_SAVE_PARAM;
								
							}
						}, 650);
						
						
						break;
					case SEND_STATE_SAVE_PARAM:
						// Single zero-byte payload under the same id as the shoot command.
						sendPacket = SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_FULLVIEW_CLASS, Const.MSG_APP_CHANGE_WORK_MODE_ID, new byte[] {0x00});
						if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {							
							MainActivity.mService.writeRXCharacteristic(sendPacket);
						}
						
						// As in SET_SPEED, each pass posts another runnable, so about a second
						// after the first SAVE_PARAM pass the state returns to reading.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sendState = SEND_STATE_READ_FULLVIEW_SPEED;
								
							}
						}, 1000);
						
						break;
					}
				}					
	
			}
		});
		sendCmdThread.start();

	}
	
	
    /**
     * Actions broadcast by the BLE side; onReceive acts only on the data action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telnevia.gimbal.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.telnevia.gimbal.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.telnevia.gimbal.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    
    private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();

	        if (action.equals("com.telnevia.gimbal.ACTION_DATA_AVAILABLE")) {
	            final byte[] txValue = intent.getByteArrayExtra("com.telnevia.gimbal.EXTRA_DATA");
	          // Dropping bytes while stopReadBt is set keeps the speed text fixed while a value is
	          // being picked.
	          if (txValue.length!=0&&!stopReadBt){
	            		for (byte bt:txValue){
		                	// A true result means gimbalCmd now holds a complete frame, which is
		                	// handled before the next byte is fed.
		                	if(gimbalCmd.runParse(bt)){
		                		parseMsgHandle();
		                	}
	                }
	            	
	            }
	        }
        	
        }
    };
    
    private void parseMsgHandle() {
    	
    	switch(gimbalCmd.runClass){
	    	case MSG_GIMBAL_REBACK_CMD_CLASS:
	    		switch(gimbalCmd.runId){
		    		case MSG_GIMBAL_REBACK_CMD_PARAM_ID:
		    			// Two payload bytes, low first, joined into a signed 16-bit value:
		    			// buffer[0] 0x14 and buffer[1] 0x00 give 20, while 0xFE and 0xFF give -2.
		    			final short value = (short)(((gimbalCmd.buffer[1] & 0xFF) << 8) | (gimbalCmd.buffer[0] & 0xFF));
		  			
		    			// runOnUiThread runs the update at once when already on the main thread
		    			// and posts it to the main thread otherwise.
		    			runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								speedValue.setText(String.valueOf(value));
								
							}
						});
		    			
		    			
		    			break;
	    		}
	    }
    	
    }


	@Override
	protected void onStart() {
		// Starts, or restarts after onStop, the periodic read request.
		sendState = SEND_STATE_READ_FULLVIEW_SPEED;
		System.out.println("camera on start");	
		super.onStart();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Runnables still pending would set a state over 0 and send while the screen is away.
		mHandler.removeCallbacksAndMessages(null);
		sendState = 0;
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		sendState = 0;
		// Interrupting wakes the thread from its sleep, whose catch returns and ends the loop.
		sendCmdThread.interrupt();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		System.out.println("fullview on destroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.out.println("fullview on pause");
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;

		case R.id.speedValue:
			// The speed text shown seeds the wheel dialog and must parse as an integer there.
			value = (String)speedValue.getText();
			showwheelview( value);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.yawfullviewBtn:
			// Yaw on gives the payload {1, 1} and yaw off gives {1, 0}; pitch uses axis 2 the same
			// way.
			if (isChecked) {
				selectAxisShoot = 1;
				fullviewShootOnOff = 1;
				System.out.println("checked on");
			} else {
				selectAxisShoot = 1;
				fullviewShootOnOff = 0;
				System.out.println("checked off");
			}
			// The send thread picks this up within about 20 ms and sends the shoot command once.
			sendState = SEND_STATE_SET_FULLVIEW_SHOOT;
			break;
		case R.id.pitchfullviewBtn:
			if (isChecked) {
				selectAxisShoot = 2;
				fullviewShootOnOff = 1;
				System.out.println("checked on");
			} else {
				selectAxisShoot = 2;
				fullviewShootOnOff = 0;
				System.out.println("checked off");
			}
			sendState = SEND_STATE_SET_FULLVIEW_SHOOT;
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Builds a non-cancelable dialog holding a 0 to 20 wheel with a quit and a write button,
	 * pausing sending and reading while it is open.
	 */
	private void showwheelview(String position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);  
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_wheelview, null);
		
		layoutParams =   new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); 
		
		rootview=(RelativeLayout) view.findViewById(R.id.wheelview);
		
		// Sending stops and incoming data is ignored while a value is being picked. Only the
		// cancel button restores both. Runnables still pending from a toggle or an earlier write
		// would set a state over it.
		mHandler.removeCallbacksAndMessages(null);
		sendState = 0;
		stopReadBt = true;
		
		LoopView loopView = new LoopView(this);
		ArrayList<String> list = new ArrayList<String>();
		// Items 0 through 20, so the item index is the speed value shown.
		for (int i = 0; i <= 20; i++) {
			list.add("" + i);

		}
		loopView.setNotLoop();
		loopView.setListener(new LoopListener() {
			@Override
			public void onItemSelect(int item) {
				setValue = item;
				System.out.println(" 当前 "+item);
			}
		});
		
		loopView.setArrayList(list);
		// The speed text is used as the starting index; text that is not an integer throws
		// NumberFormatException here.
		int ii = Integer.valueOf(position);
		setValue = ii;
		loopView.setPosition(ii);
		loopView.setTextSize(24);
		// Id 1 is what both buttons' BELOW rules refer to.
		loopView.setId(1);  
		rootview.addView(loopView, layoutParams);
		
		Button cancle = new Button(this);
		cancle.setBackgroundResource(R.drawable.update_fireware_btn_selector);
		cancle.setText("退出");
		RelativeLayout.LayoutParams quitelayoutParams =   new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		quitelayoutParams.addRule(RelativeLayout.BELOW, 1);
		quitelayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		rootview.addView(cancle,quitelayoutParams);
		
		Button comfirm = new Button(this);
		comfirm.setBackgroundResource(R.drawable.update_fireware_btn_selector);
		comfirm.setText("写入");
		RelativeLayout.LayoutParams com = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		com.addRule(RelativeLayout.BELOW, 1);
		com.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		rootview.addView(comfirm, com);
		
		builder.setView(view);
		final AlertDialog	dialog = builder.create();
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		lp.alpha = 0.9f;

		dialogWindow.setAttributes(lp);
		
		dialog.show();
		// With no back-key cancel, only the cancel button's handler dismisses the dialog.
		dialog.setCancelable(false);
		
		
		cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendState = SEND_STATE_READ_FULLVIEW_SPEED;
				stopReadBt = false;
				dialog.dismiss();
				
			}
		});
		
		comfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setValue holds the last wheel item selected, or the value the wheel opened on.
				// Runnables still pending from an earlier write would cut this one short.
				mHandler.removeCallbacksAndMessages(null);
				// The dialog stays open while the send thread writes the speed, then sends
				// SAVE_PARAM, then returns to reading.
				sendState = SEND_STATE_SET_SPEED;
				
			}
		});
	
	
	}

	/**
	 * Passes every message to the base Handler; in this file mHandler only posts delayed
	 * runnables.
	 */
	private class fyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
		}

	}
}
