/*
 * Lets the user view and change two gimbal follow settings, the dead area and the speed, over the
 * Bluetooth link held by MainActivity. A worker thread started in onCreate checks the volatile
 * sendState every 200 ms and sends the packet for that state. The UI thread drives it by setting
 * sendState from onResume, the wheel dialog and its buttons, and from runnables posted on mHandler
 * that move a write on to the save step and then back to idle. Values read from the gimbal reach
 * the screen through a MSG_GIMBAL_SHOW_VALUE message handled by fyHandler.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.Const;
import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.view.LoopListener;
import com.telnevia.view.LoopView;

import java.util.ArrayList;

public class Settings_follow_Activity extends Activity implements View.OnClickListener {
    private Thread             sendCmdThread               =null;
    /**
     * Shared by the UI thread, which sets it, and the worker, which reads it on each pass;
     * volatile so the worker sees each change on its next pass. It starts idle, so nothing is sent
     * until onResume asks for a read.
     */
    private volatile int        sendState                   =MSG_SEND_STATE_NULL;
    private static final byte MSG_SEND_STATE_NULL                 =0;
    private static final byte MSG_SEND_STATE_READ_PARAM           =1;
    private static final byte MSG_SEND_STATE_STOP           =2;
    private static final byte MSG_SEND_SET_DEAD              =3;
    private static final byte MSG_SEND_SET_SPEED              =4;
    private static final byte MSG_SEND_SET_SAVE_NOW           =7;
    private ParseGimbalCmdUtil gimbalCmd=new ParseGimbalCmdUtil();
    byte[] sendPacket =null;
    private TextView deadareaValue;
    private TextView speedValue;
    private LinearLayout backBtn;
    private static final String TAG = "SettingsFollowActivity";
    private fyHandler mHandler=null;
    private static final byte MSG_APP_READ_MASTER_TRACK_CLASS=0;
    private static final byte MSG_APP_READ_TRACK_ID			=0x06;
    private static final byte MSG_APP_SET_TRACK_ID			=0x08;
    private static final byte MSG_GIMBAL_SHOW_VALUE         =0x01;
    private static final byte MSG_APP_READ_TRACK_DEAD_PAYLIOAD  =0x71;
    private static final byte MSG_APP_READ_TRACK_SPEED_PAYLIOAD  =114;
    /**
     * Value chosen on the wheel, in displayed units; the worker scales it by 100 for the dead area
     * and sends it as is for speed.
     */
    private short setValue=0;
    /**
     * Stays -1 until a value view is clicked; both click paths set it to
     * MSG_APP_READ_MASTER_TRACK_CLASS before any write can be sent.
     */
    private byte  setValueGimbalClass=-1;
    private String value;
    private String curValue;
    private ParseGimbalCmdUtil parseGimbalCmdUtil=ParseGimbalCmdUtil.getInstance();
    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout rootview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_follow);
        backBtn= (LinearLayout) findViewById(R.id.backBtnWrap);
        deadareaValue= (TextView) findViewById(R.id.deadareaValue);
        speedValue= (TextView) findViewById(R.id.speedValue);
        backBtn.setOnClickListener(this);
        deadareaValue.setOnClickListener(this);
        speedValue.setOnClickListener(this);
        createThread();
        // The worker uses mHandler only in non-idle states, and the first of these is set in
        // onResume, which runs after this assignment.
        mHandler = new fyHandler();

    }

    private void createThread() {
        /*新建工作线程,工作线程进行蓝牙发送*/
        sendCmdThread= new Thread(new Runnable() {
            private static final int MAX_SEND_CMD_COUNT = 10;
            private int sendCmdCount=0;
            @Override
            public void run() {
                // The state is read again on every pass, so a change made while the worker sleeps
                // takes effect within about 200 ms.
                while (sendState!=MSG_SEND_STATE_STOP){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    switch (sendState){
                        case MSG_SEND_STATE_NULL:
                            break;
                        case MSG_SEND_STATE_READ_PARAM:
                            Log.i(TAG,"read param");
                            // The read request goes out on each 200 ms pass until the parser
                            // reports a reply through read_param_flag or the count passes
                            // MAX_SEND_CMD_COUNT, so at most 11 sends. Attempts are counted even
                            // while the link is down and nothing is written.
                            sendPacket=SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_TRACK_CLASS,Const.MSG_APP_READ_PARAM,new byte[]{
                                    MSG_APP_READ_TRACK_DEAD_PAYLIOAD});
                            if(MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            sendCmdCount++;
                            if(sendCmdCount>MAX_SEND_CMD_COUNT||parseGimbalCmdUtil.read_param_flag) {
                                sendCmdCount = 0;
                                sendState=MSG_SEND_STATE_NULL;
                                // Either way the state goes idle and a screen update is asked for
                                // 200 ms later; fyHandler changes the text only if a reply set the
                                // flag, so a timeout keeps the old values.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.obtainMessage(MSG_GIMBAL_SHOW_VALUE).sendToTarget();
                                    }
                                }, 200);
                            }else {
                                continue;
                            }
                            break;
                        case MSG_SEND_SET_DEAD:
                            byte dead_valueH ;
                            byte dead_valueL ;
                            // The dead area goes out in hundredths. A wheel value of 45 becomes
                            // 4500 = 0x1194, which is split into low byte 0x94 and high byte 0x11
                            // and sent low first, after the 0x71 id and a zero byte.
                            short setTmp = (short) (setValue*100);
                            dead_valueL  =(byte) (setTmp&0x00FF);
                            dead_valueH   =(byte) ((setTmp&0xFF00)>>8);
                            sendPacket=SendCmdToGimbal.sendCmdToGimbal(setValueGimbalClass, MSG_APP_SET_TRACK_ID, new byte[]{MSG_APP_READ_TRACK_DEAD_PAYLIOAD, 0x00, dead_valueL, dead_valueH});
                            if(MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            // The state stays SET_DEAD, so the write repeats on each 200 ms pass
                            // and each pass posts another of these runnables. The first one fires
                            // about 600 ms after the first send and moves the worker on to the
                            // save command.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    sendState=MSG_SEND_SET_SAVE_NOW;
                                }
                            },600);
                            System.out.println("SET DEAD 3");
                            break;
                        case MSG_SEND_SET_SPEED:
                            byte  speedH ;
                            byte speedL  ;
                                    // Speed is sent unscaled; the wheel offers only 0 to 100, so
                                    // for any wheel choice the high byte is 0.
                                    speedL   =(byte) (setValue&0x00FF);
                            speedH  =(byte) ((setValue&0xFF00)>>8);
                            sendPacket=SendCmdToGimbal.sendCmdToGimbal(setValueGimbalClass, MSG_APP_SET_TRACK_ID, new byte[]{MSG_APP_READ_TRACK_SPEED_PAYLIOAD, 0x00, speedL, speedH});
                            if(MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            // As with the dead area, the write keeps repeating until this runnable
                            // moves the worker on to the save step after 600 ms.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendState=MSG_SEND_SET_SAVE_NOW;
                                }
                            }, 600);
                            break;
                        case MSG_SEND_SET_SAVE_NOW:
                            // Both write states end here. The 0x05 command packet is sent again on
                            // each pass until a runnable posted 620 ms after a send puts the state
                            // back to idle.
                            sendPacket=SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_TRACK_CLASS, (byte) 0x05, new byte[1]);
                            if(MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendState=MSG_SEND_STATE_NULL;
                                }
                            },620);
                            break;
                    }
                }
            }
        });
        sendCmdThread.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Each return to this screen reads the gimbal values again, so the display shows the
        // device's values rather than the last wheel choice.
        sendState= MSG_SEND_STATE_READ_PARAM;
        super.onResume();
    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runnables still pending would put a state over STOP and keep the worker running.
        mHandler.removeCallbacksAndMessages(null);
        // Ends the worker loop at its next check; the worker may first finish the sleep it is in.
        sendState= MSG_SEND_STATE_STOP;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtnWrap:
                       finish();
                break;
            case R.id.deadareaValue:
                // This text becomes the wheel's starting index, and showwheelview parses it with
                // Integer.valueOf, so it must hold a plain integer.
                value = (String) deadareaValue.getText();
                setValueGimbalClass = MSG_APP_READ_MASTER_TRACK_CLASS;
                    showwheelview(deadareaValue, value);
                break;
            case R.id.speedValue:
                value = (String) speedValue.getText();
                setValueGimbalClass = MSG_APP_READ_MASTER_TRACK_CLASS;
                showwheelview(speedValue,value);
                break;
        }
    }

    /**
     * Builds a dialog with a value wheel and two buttons for the given field. Each wheel selection
     * is sent to the gimbal at once through sendState. Exit reads the stored values again, and
     * Write puts the selection into the field and sends it once more.
     */
    private void showwheelview(final TextView valueText, String position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        View view = getLayoutInflater().inflate(R.layout.dialog_wheelview, null);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootview= (RelativeLayout) view.findViewById(R.id.wheelview);
        // Halts any pending read so it cannot overwrite the wheel's choice, and drops the runnables
        // an earlier write left, which would overwrite the next state.
        mHandler.removeCallbacksAndMessages(null);
        sendState = MSG_SEND_STATE_NULL;
        final LoopView loopView = new LoopView(this);

        ArrayList<String> list = new ArrayList<>();

        // The wheel holds 0 to 45 for the dead area and 0 to 100 for speed; each list starts at 0,
        // so an item's index equals its value.
        if(valueText.getId() == R.id.deadareaValue) {

            System.out.println("死区设置");
            for (int i = 0; i <= 45; i++) {
                list.add(String.valueOf(i));
            }
        }
        if(valueText.getId() ==R.id.speedValue) {
            System.out.println("速度设置");
            for (int i = 0; i <= 100; i++) {
                list.add(""+i );
            }
        }
        loopView.setNotLoop();
        loopView.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                    curValue = "" + item;

                   if (valueText.getId() == R.id.speedValue) {
                       setValue = (short) item;
                       sendState = MSG_SEND_SET_SPEED;
                       System.out.println("cur Value " + curValue + "  " + setValue);
                   }
                   if (valueText.getId() == R.id.deadareaValue) {
                       setValue = (short) item;
                       sendState = MSG_SEND_SET_DEAD;
                       System.out.println("设置死区的值 ：" + setValue);
                   }
            }
        });
        loopView.setArrayList(list);
        // Because index equals value, the field's number selects its own item. setValue and
        // curValue start at that number, so Write without scrolling sends the value already shown.
        int p = Integer.valueOf(position);
        curValue = position;
        setValue = (short) p;
        loopView.setPosition(p);
        loopView.setTextSize(24);
        // Id 1 is the anchor that the two buttons' BELOW rules point to.
        loopView.setId(1);
        rootview.addView(loopView,layoutParams);
          final Button cancle;
        cancle = new Button(this);
        cancle.setBackgroundResource(R.drawable.update_fireware_btn_selector);
        cancle.setText("退出");
        RelativeLayout.LayoutParams param1 = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.BELOW,1);
        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootview.addView( cancle,param1);
        final Button comfirm;
        comfirm = new Button(this);
        comfirm.setBackgroundResource(R.drawable.update_fireware_btn_selector);
        comfirm.setText("写入");
        RelativeLayout.LayoutParams param2 = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        param2.addRule(RelativeLayout.BELOW, 1);
        param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootview.addView(comfirm,param2);
        builder.setView(view);
        final AlertDialog dialog  = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.9f;
        window.setAttributes(lp);
        dialog.show();
        // Only the two buttons can close the dialog, so every close sets the worker's next state.
        dialog.setCancelable(false);
        cancle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Exit re-reads from the gimbal, so the display returns to the device's stored
                // values even if scrolling already sent changes. Runnables still pending from the
                // scrolling would skip the read.
                mHandler.removeCallbacksAndMessages(null);
                sendState=MSG_SEND_STATE_READ_PARAM ;

                dialog.dismiss();
            }
        });
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the last selected item, or the starting value if the wheel was never
                // moved.
                valueText.setText(String.valueOf(curValue));
                // Runnables still pending from the scrolling would cut this write short.
                mHandler.removeCallbacksAndMessages(null);
                if(valueText.getId()==R.id.speedValue) {
                    sendState = MSG_SEND_SET_SPEED;
                }else if(valueText.getId()==R.id.deadareaValue){
                    sendState = MSG_SEND_SET_DEAD;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread that created it, which lets work posted from the worker update the
     * TextViews.
     */
    private class fyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GIMBAL_SHOW_VALUE:
                    Log.i(TAG,"read_param_flag: "+parseGimbalCmdUtil.read_param_flag);
                    if(parseGimbalCmdUtil.read_param_flag) {
                        // Clearing the flag makes the next read wait for a new reply instead of
                        // stopping at once on this one.
                        parseGimbalCmdUtil.read_param_flag=false;
                        // The gimbal keeps the dead area in hundredths, and integer division shows
                        // it in whole units: 4500 shows as 45, and 4550 also shows as 45.
                        deadareaValue.setText(String.valueOf(parseGimbalCmdUtil.gimbalTrackDead/100));
                        speedValue.setText(String.valueOf(parseGimbalCmdUtil.gimbalTrackSpeed));
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
