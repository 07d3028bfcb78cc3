/*
 * Shows the three motor strength values (master, slave 1, slave 2) read from the gimbal and lets
 * the user write a new one. A worker thread wakes every 200 ms and acts on the volatile sendState.
 * In the read state it sends a read command for readVigorClass until ParseGimbalCmdUtil raises
 * read_param_flag or 11 sends pass, then posts MSG_SHOW_VIGOR to fyHandler. fyHandler shows the
 * value and moves on to the next motor. A choice in the wheel dialog switches the worker to
 * sending the set command to setVigorClass, then the save command, then idle. Packets go out only
 * while MainActivity reports UART_PROFILE_CONNECTED.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

public class SettingsElectricActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "SettingsElectricActivity";

    private TextView masterVigor, slave1Vigor, slave2Vigor;
    private LinearLayout backBtnWrap;
    private RelativeLayout rootview;
    private RelativeLayout.LayoutParams layoutParams;
    private String curVigorValue;

    /**
     * Raw value for the set command, equal to the shown value times 120. The wheel's -100..100
     * therefore gives -12000..12000, which fits in a short.
     */
    private short setVigorValue = 0;  // 设置电机力度为

    private Thread sendCmdThread = null;
    /**
     * The worker's state, one of the MSG_SEND_* constants below. The UI thread and the worker both
     * write it, and the worker reads it on every pass, hence volatile.
     */
    private volatile int sendState = 0;
    private final static byte MSG_SEND_STATE_NULL = 0 ;    // 非状态
    private final static byte MSG_SEND_STATE_STOP = 2 ;    // 线程停止
    private final static byte MSG_SEND_READ_PARAM = 1;     //读取电机参数
    private final static byte MSG_SEND_SET_MASTER = 4;     // 设置主电机
    private final static byte MSG_SEND_SET_SAVE = 7 ;     // 存储设置
    /**
     * Last packet built by the worker, kept only for the send and the hex printout.
     */
    byte [] sendPacket = null ;

    private fyHandler mHandler = null;
    private final static byte MSG_SHOW_VIGOR = 1;               // 读取和设置电机参数，电机

    /**
     * Motor the set command goes to. onClick sets it before the dialog can start SET_MASTER, so -1
     * is never sent.
     */
    private byte setVigorClass = -1 ;                           // 设置的电机ID

    /**
     * readVigorClass (the target of the read command) and readVigorIndex (which text the reply
     * goes to) always change together in fyHandler.
     */
    private byte readVigorClass = 0;                            //0 主电机，1 副电机1， 2 副电机2
    private int readVigorIndex = 0 ;

    /**
     * Motor ids, used both as the target passed to sendCmdToGimbal and as readVigorIndex values.
     */
    private final static byte MSG_APP_READ_MASTER_VIGOR_CLASS = 0 ;     // 读取主电机参数
    private final static byte MSG_APP_READ_SLAVE1_VIGOR_CLASS = 1 ;     // 读取副电机1参数
    private final static byte MSG_APP_READ_SLAVE2_VIGOR_CLASS = 2 ;      // 读取副电机2参数
    private final static byte MSG_APP_SET_VIGOR_ID = 8 ;       // 设置电机参数
    private final static byte MSG_APP_READ_VIGOR_PAYLIOAD = (byte) 0x1B ;    // 读取电机参数

    /**
     * Shared parser; its read_param_flag and gimbalVigor carry the gimbal's reply into this class.
     */
    private ParseGimbalCmdUtil  parseGimbalCmdUtil = ParseGimbalCmdUtil.getInstance() ;     // 参数处理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);     //去掉标题栏
        setContentView(R.layout.activity_electric);

        backBtnWrap = (LinearLayout) findViewById(R.id.backBtnWrap);
        masterVigor = (TextView) findViewById(R.id.strengthValue1);
        slave1Vigor = (TextView) findViewById(R.id.strengthValue2);
        slave2Vigor = (TextView) findViewById(R.id.strengthValue3);

        backBtnWrap.setOnClickListener(this);
        masterVigor.setOnClickListener(this);
        slave1Vigor.setOnClickListener(this);
        slave2Vigor.setOnClickListener(this);

        // The worker starts idle because sendState is 0. It first uses mHandler only after
        // onResume sets a read, and by then mHandler below is assigned.
        createThread() ;

        mHandler = new fyHandler() ;
    }

    private void createThread() {
        sendCmdThread = new Thread(new Runnable() {
            // A state gives up after its 11th send (count > 10) unless the reply flag comes first.
            // The count is shared by all states and reset at each change.
            private static final int MAX_SEND_CMD_COUNT = 10;
            private int sendCmdCount = 0 ;
            private boolean isPostDelay = false ;
            @Override
            public void run() {
                while (sendState != MSG_SEND_STATE_STOP)
                {
                    try {
                        // Pacing: at most one packet per 200 ms, and a state change from the UI
                        // thread is seen within one pass.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    switch (sendState)
                    {
                        case MSG_SEND_STATE_NULL:
                            // Idle: nothing is sent, and the counter stays at zero so the next
                            // state gets its full count.
                            sendCmdCount = 0 ;
                            break;
                        case MSG_SEND_READ_PARAM:  // 读取参数
                            Log.i(TAG, "读取电机参数vigorClass:" + readVigorClass);
                            sendCmdCount ++ ;
                            if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED)
                            {
                                sendPacket = SendCmdToGimbal.sendCmdToGimbal(readVigorClass, Const.MSG_APP_READ_PARAM, new byte[]{MSG_APP_READ_VIGOR_PAYLIOAD});
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            // Ends the read when a reply was parsed or the retries ran out.
                            // fyHandler decides which, 200 ms later on the UI thread.
                            if(sendCmdCount > MAX_SEND_CMD_COUNT || parseGimbalCmdUtil.read_param_flag)  // 最大发送次数
                            {
                                sendCmdCount = 0 ;
                                sendState = MSG_SEND_STATE_NULL ;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.obtainMessage(MSG_SHOW_VIGOR).sendToTarget();
                                    }
                                },200) ;
                            }
                            break;
                        case MSG_SEND_SET_MASTER:  // 设置参数
                            // Little-endian split of the 16-bit value: 6000 = 0x1770 gives valueL
                            // 0x70 and valueH 0x17. For -6000 the short sign-extends, giving 0x90
                            // and 0xE8.
                            byte valueL = (byte) (setVigorValue&0x00ff);
                            byte valueH = (byte) ((setVigorValue&0xff00)>>8) ;
                            sendPacket = SendCmdToGimbal.sendCmdToGimbal(setVigorClass, MSG_APP_SET_VIGOR_ID, new byte[]{MSG_APP_READ_VIGOR_PAYLIOAD ,0x00 , valueL , valueH});
                            if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }

                            System.out.println("");
                            // Prints each byte as two hex digits padded to width 3; %x on a byte
                            // shows it unsigned.
                            for(byte bt : sendPacket)
                                System.out.printf("%3x",bt);
                            System.out.println("");

                            sendCmdCount ++ ;
                            // Stops on the same read_param_flag used for reading, or after 11
                            // sends. The worker keeps resending the set packet until the posted
                            // runnable switches to SAVE 200 ms later.
                            if(sendCmdCount > MAX_SEND_CMD_COUNT || parseGimbalCmdUtil.read_param_flag)  // 最大发送次数
                            {
                                sendCmdCount = 0 ;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendState = MSG_SEND_SET_SAVE ;
                                    }
                                },200) ;
                            }
                            break ;
                        case MSG_SEND_SET_SAVE:
                            // The save command goes to the master id with a single zero payload
                            // byte, whichever motor was set.
                            sendPacket = SendCmdToGimbal.sendCmdToGimbal(MSG_APP_READ_MASTER_VIGOR_CLASS, Const.MSG_APP_CHANGE_WORK_MODE_ID ,new byte[1]);
                            if (MainActivity.mState == MainActivity.UART_PROFILE_CONNECTED) {
                                MainActivity.mService.writeRXCharacteristic(sendPacket);
                            }
                            System.out.println("");
                            for(byte bt : sendPacket)
                                System.out.printf("%3x",bt);
                            System.out.println("");
                            sendCmdCount ++;
                            // After 11 sends or the flag, back to idle at once; the posted
                            // runnable sets idle again 200 ms later.
                            if(sendCmdCount > MAX_SEND_CMD_COUNT || parseGimbalCmdUtil.read_param_flag)  // 最大发送次数
                            {
                                sendCmdCount = 0 ;
                                sendState = MSG_SEND_STATE_NULL ;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendState = MSG_SEND_STATE_NULL  ;
                                    }
                                }, 200);
                            }
                            break;
                    }
                }
            }
        });

        sendCmdThread.start();
    }

    @Override
    protected void onStart() {
        System.out.println("electric setting on start");
        super.onStart();
    }
    @Override
    protected void onResume()
    {
        // Each time the screen comes to the front, reading restarts for the motor readVigorClass
        // currently points at, on a new worker if onStop ended the last one.
        sendState = MSG_SEND_READ_PARAM;      // 发送读取电机参数命令
        if (!sendCmdThread.isAlive()) {
            createThread();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // STOP makes the worker leave its loop and end; onResume starts another. Runnables still
        // pending would put a state over STOP and keep the worker running, so they go.
        mHandler.removeCallbacksAndMessages(null);
        sendState = MSG_SEND_STATE_STOP ;      // 停止发送线程
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends the worker loop as the activity goes; onStop has already removed pending handler
        // callbacks.
        sendState = MSG_SEND_STATE_STOP ;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.backBtnWrap:
                this.finish();
                break;
            // Each value text opens the wheel at its current value and fixes which motor a write
            // goes to.
            case R.id.strengthValue1:
                curVigorValue = (String) masterVigor.getText() ;
                setVigorClass = MSG_APP_READ_MASTER_VIGOR_CLASS ;
                showwheelview(masterVigor , curVigorValue);
                break ;
            case R.id.strengthValue2:
                curVigorValue = (String) slave1Vigor.getText() ;
                setVigorClass = MSG_APP_READ_SLAVE1_VIGOR_CLASS ;
                showwheelview(slave1Vigor , curVigorValue);
                break ;
            case R.id.strengthValue3:
                curVigorValue = (String) slave2Vigor.getText() ;
                setVigorClass = MSG_APP_READ_SLAVE2_VIGOR_CLASS;
                showwheelview(slave2Vigor , curVigorValue);
                break ;
        }
    }

    private void showwheelview(final TextView valueText, String position) {
       AlertDialog.Builder builder = new AlertDialog.Builder(SettingsElectricActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final View view = getLayoutInflater().inflate(R.layout.dialog_wheelview, null);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootview = (RelativeLayout) view.findViewById(R.id.wheelview);

        // Halts the worker's reading or sending while the user picks a value.
        sendState = MSG_SEND_STATE_NULL ;

        // The dialog content is built in code: the wheel centred, with 退出 at the left and 写入 at
        // the right below it.
        LoopView loopView = new LoopView(this);
        ArrayList<String> list = new ArrayList<>();
        // 201 entries, -100..100; entry index i shows the value i - 100.
        for(int i = -100 ; i<=100;i++ )
        {
            list.add(i + "") ;
        }

        loopView.setNotLoop();
        loopView.setListener(new LoopListener() {
            @Override
            public void onItemSelect(int item) {
                System.out.println("SEND STATE  " + sendState);
                // item is the list index, not the shown value: index 150 shows 50 and sets
                // setVigorValue to (150-100)*120 = 6000. curVigorValue now holds the index, not
                // the text.
                curVigorValue = item + "" ;
                System.out.println(" 当前 " + curVigorValue);
                valueText.setText(String.valueOf(item - 100) );
                setVigorValue = (short) Integer.parseInt(curVigorValue);
                setVigorValue = (short) ((setVigorValue - 100) * 120);
                System.out.println("力度设置  " + setVigorValue);
                // Each selection starts sending at once, without waiting for 写入.
                sendState = MSG_SEND_SET_MASTER;
            }
        });
        loopView.setArrayList(list);
        // The tapped text must parse as an integer, else NumberFormatException is thrown. Text 20
        // gives setVigorValue 2400 and wheel index 120, so 写入 without scrolling writes the value
        // already shown.
        int p = Integer.valueOf(position);
        setVigorValue = (short) (p * 120);
        p += 100;
        loopView.setPosition(p);
        loopView.setTextSize(24);
        // Id 1 lets the buttons be placed BELOW the wheel.
        loopView.setId(1);


        rootview.addView(loopView, layoutParams);

        Button cancle = new Button(this);
        cancle.setBackgroundResource(R.drawable.update_fireware_btn_selector);
        cancle.setText("退出");
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.BELOW, 1);
        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootview.addView(cancle, param1);
        Button comfirm = new Button(this);
        comfirm.setBackgroundResource(R.drawable.update_fireware_btn_selector);
        comfirm.setText("写入");
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param2.addRule(RelativeLayout.BELOW, 1);
        param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootview.addView(comfirm, param2);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.9f;
        window.setAttributes(lp);
        dialog.show();
        // Only the two buttons close the dialog.
        dialog.setCancelable(false);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出 resumes reading from the current readVigorClass. If the gimbal replies, texts
                // the wheel changed get the gimbal's values again, even if a set was already sent
                // by a selection.
                sendState = MSG_SEND_READ_PARAM;
                dialog.dismiss();
            }
        });
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 写入 sends setVigorValue to setVigorClass; the worker follows with the save
                // command.
                sendState = MSG_SEND_SET_MASTER ;
                dialog.dismiss();
            }
        });
    }

    /**
     * Created in onCreate on the UI thread, so it can update the text views. It turns each
     * finished read attempt into a shown value or a retry.
     */
    private class fyHandler extends Handler
    {
        /**
         * Re-reads after a read with no reply. Kept across messages and changed only in the else
         * branch below.
         */
        private int reReadParamCount = 0   ;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SHOW_VIGOR:
                    Log.i(TAG, "read param flag: " + parseGimbalCmdUtil.read_param_flag);
                    if(parseGimbalCmdUtil.read_param_flag) {     // 如果读取到参数了
                        // Cleared here so the next read or set waits for a new reply.
                        parseGimbalCmdUtil.read_param_flag = false ;
                        switch (readVigorIndex) {
                            case MSG_APP_READ_MASTER_VIGOR_CLASS:  // 如果读取到的是主电机参数
                                // The reply is scaled back by 120 with integer division:
                                // gimbalVigor 6000 shows 50.
                                masterVigor.setText(String.valueOf(parseGimbalCmdUtil.gimbalVigor / 120));
                                System.out.println("读取到了参数 class " + readVigorClass + " index " + readVigorIndex);
                                readVigorIndex = MSG_APP_READ_SLAVE1_VIGOR_CLASS;
                                readVigorClass = MSG_APP_READ_SLAVE1_VIGOR_CLASS;
                                sendState = MSG_SEND_READ_PARAM;  // 继续读取从电机1参数
                                // Returns early so super.handleMessage runs once, not again at the
                                // end.
                                super.handleMessage(msg);
                                return;
                            case MSG_APP_READ_SLAVE1_VIGOR_CLASS:  // 読取到的是从电机1参数
                                slave1Vigor.setText(String.valueOf(parseGimbalCmdUtil.gimbalVigor / 120));
                                System.out.println("读取到了参数 class " + readVigorClass + " index " + readVigorIndex);
                                readVigorIndex = MSG_APP_READ_SLAVE2_VIGOR_CLASS;
                                readVigorClass = MSG_APP_READ_SLAVE2_VIGOR_CLASS;
                                sendState = MSG_SEND_READ_PARAM;  // 继续读取从电机2参数
                                super.handleMessage(msg);
                                return;
                            case MSG_APP_READ_SLAVE2_VIGOR_CLASS:  // 読取到的是从电机2参数
                                slave2Vigor.setText(String.valueOf(parseGimbalCmdUtil.gimbalVigor / 120));
                                System.out.println("读取到了参数 class " + readVigorClass + " index " + readVigorIndex);
                                // A later read (onResume, 退出) starts again at the master motor.
                                readVigorIndex = MSG_APP_READ_MASTER_VIGOR_CLASS;
                                readVigorClass = MSG_APP_READ_MASTER_VIGOR_CLASS;  // 读取主电机参数
                                sendState = MSG_SEND_STATE_NULL;   // 读取完所有参数，停止
                                super.handleMessage(msg);
                                return;
                        }
                    }
                    else
                    {
                        // More than 10 re-reads without a reply: reading stops and the text stays
                        // as it was.
                        if(reReadParamCount > 10)  //如果重新读取超过10次都没读到
                        {
                            sendState = MSG_SEND_STATE_NULL ;
                        }else{
                            reReadParamCount ++ ;
                            // Re-reads the same motor, since readVigorClass has not moved.
                            sendState = MSG_SEND_READ_PARAM ;
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }
}
