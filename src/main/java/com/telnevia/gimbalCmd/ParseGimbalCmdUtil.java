/*
 * Decodes the gimbal's byte stream one byte at a time. runParse is a state machine that expects
 * 0xA5, 0x5A, class, ID, length, payload, CRC low byte and CRC high byte. It feeds class, ID,
 * length and payload into gimbalCRC's running 16-bit CRC. When a frame's CRC matches, it is
 * dispatched by class: class 0 goes to parseMsgControlHandle and class 3 to parseMsgIdHandle.
 * These handlers update public instance and static fields that other code polls. All parse state
 * lives in fields, so one stream's bytes must go, in order, through the single instance that
 * getInstance creates.
 */
package com.telnevia.gimbalCmd;

import android.util.Log;

import com.telnevia.utils.LogHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ParseGimbalCmdUtil {
	/**
	 * Filled from a read-ID reply, each value a signed 16-bit number.
	 */
	public short gimbalVigor,gimbalTrackDead,gimbalTrackSpeed,gimbalRotateSpeed,gimbalPower;
	/**
	 * Holds -1 until the first state frame arrives.
	 */
	public byte gimbalState=-1;
	/**
	 * The run-time text from the last system-time frame, for example "01:05".
	 */
	public static String gimbal_run_time_str;

	/**
	 * These are static, so every instance shares them. shotButtonState holds -1 until a photo
	 * frame arrives, and the key states take 0 or 1.
	 */
	public static byte shotButtonState = -1;
	public static byte funtionKeyState = 0x00;
	public static boolean switchZoomModeKeyState = false;
	public static byte zoomModeState = -1;
	public static byte shotKeyState= 0x00;

	/**
	 * read_param_flag is set to true on each read-ID reply; nothing in this class sets it back to
	 * false.
	 */
	public short[] read_gimbal_param=new short[5];
	public boolean read_param_flag=false;
	
	private static final byte SYNC1=(byte)0xA5;
	private static final byte SYNC2=(byte)0x5A;
	public gimbalCRC fy_crc=new gimbalCRC();
	private static final String TAG = "ParseGimbalCmdUtil";
	/**
	 * The next field expected: 0 and 1 sync, 2 class, 3 ID, 4 length, 5 payload, 6 CRC low, 7 CRC
	 * high.
	 */
	public byte runParseStep =0;

	public short runRecCrc = 0;
	private short runPayloadLength;
	private short runPayloadCounter;
	public short runResult=0;
	public byte _runCka =0;
	public byte _runCkb =0;
	public byte runClass =0;
	public byte runId =0;
	public byte [] buffer =new byte[256];
	private boolean runParseIsOk;
	private static ParseGimbalCmdUtil parseGimbalCmdUtil = null;

	/**
	 * Holds up to 500 bytes; write offers bytes into it.
	 */
	private ArrayBlockingQueue<Byte> gimbalCmdQueue = new ArrayBlockingQueue<Byte>(500);

	private class ParseCmdThread extends Thread{
		@Override
		public void run() {
			
		}
	}
	
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static ParseGimbalCmdUtil getInstance(){
		if (parseGimbalCmdUtil == null) {
			parseGimbalCmdUtil = new ParseGimbalCmdUtil();
		}
		return parseGimbalCmdUtil;
	}
	/**
	 * Returns true only for the byte that completes a frame with a matching CRC. Bytes in the
	 * middle of a frame, and bytes that end a frame with a bad CRC, return false.
	 */
	public boolean runParse(byte _cmd){
		runParseIsOk = false;
		switch(runParseStep){
			case 0:
				if(SYNC1==_cmd)
					runParseStep++;
				break;
			case 1:
				if(SYNC2==_cmd){
					runParseStep++;
				}else{
					// the byte may itself start a new frame
					runParseStep=0;
					if(SYNC1==_cmd)
						runParseStep++;
				}
				break;
			case 2:
				runParseStep++;
				runClass=_cmd;
				// The CRC restarts at the class byte, so the sync bytes are not covered, as in
				// SendCmdToGimbal.
				fy_crc.fyCrc16UpdateInit();
				fy_crc.fyCrc16Update(_cmd);

				break;
			case 3:
				runParseStep++;
				runId=_cmd;
				fy_crc.fyCrc16Update(_cmd);

				break;
			case 4:
				runParseStep++;
				// Masking makes lengths 0x80–0xFF count as 128–255 rather than negative numbers.
				runPayloadLength=(short)(_cmd&0xFF);
				runPayloadCounter = 0;
				fy_crc.fyCrc16Update(_cmd);

				// With a zero length the payload step is skipped, so the next byte is compared as
				// the CRC low byte.
				if((runPayloadLength&0xFF)==0){
					runParseStep++;
				}

				break;
			case 5:
				fy_crc.fyCrc16Update(_cmd);

				// The length byte is at most 255, so every payload byte fits in the 256-byte
				// buffer.
				if(runPayloadCounter < buffer.length){
	                 buffer[runPayloadCounter] = _cmd;
	         	}
				runPayloadCounter++;
				if (runPayloadCounter == runPayloadLength) {
					runParseStep++;
				}
				break;

			case 6:
				// The CRC travels low byte first: a result of 0x1234 must arrive as 0x34 then
				// 0x12.
				runResult = (short) fy_crc.fyCrc16UpdateGet();
				_runCka =(byte) (runResult&0xff);
				_runCkb =(byte)((runResult&0xff00)>>8);

				if(_runCka==_cmd){
					runParseStep++;
				}else{
					// After a mismatch the byte is not checked again as a possible 0xA5.
					runParseStep=0;
				}
				break;

			case 7:
				// The step resets before dispatch, so the next byte always starts a search for
				// sync, whether or not this CRC matched.
				runParseStep =0;
				if(_runCkb==_cmd){
					parseMsgClassHandle();//解析成功
					runParseIsOk = true;
				}
				break;

			default:
				runParseStep = 0;
				break;
		}
		
		return runParseIsOk;
	}

	public void parseMsgClassHandle(){
		// A frame with any other class passes the CRC check but changes no fields.
		switch(runClass){
		case Const.MSG_APP_SEND_TO_GIMBAL_CLASS:
			parseMsgControlHandle();
			break;
		case Const.MSG_GIMBAL_REBACK_CMD_CLASS:
			parseMsgIdHandle();
			break;
		}
	}
	
	public void parseMsgControlHandle(){
	
		switch(runId) {
		
		case Const.MSG_GIMBAL_REBACK_CMD_MEDIA_CONTROL:
                // Bit 7 marks zoom-switch mode, bit 6 selects switch zoom, bit 5 picks out (1) or
                // in (0), and bit 4 is the shutter. For example, 0xD0 sets switch mode true, IN
                // and shotKeyState 1.
                byte datas = buffer[0];
                int zoom_switch_function = datas & 0x80;//1 000 0000;
				if (zoom_switch_function == 0x80) {
					//是否是变倍开关模式
					switchZoomModeKeyState = true;
                    //变倍开关的具体模式
                	int zoom_mode = datas & 0x40;//0100 0000
					if (zoom_mode == 0x40) {//1
						int inOritOut = datas & 0x20;//0010 0000;
						if (inOritOut == 0x20) {//1
							zoomModeState = Const.ZOOM_MODE_OUT;//out
						} else {
							zoomModeState = Const.ZOOM_MODE_IN;//in
						}
					} else {//不是开关模式
						zoomModeState = Const.ZOOM_MODE_NULL;//灵敏变倍模式
					}
					//判断快门操作
                	int shot = datas & 0x10;//0001 0000;
                	if(shot == 0x10){//快门按下
                		shotKeyState = 1;
                	}else{//快门松开;
                		shotKeyState = 0;
                	}
				}else{
					// When bit 7 is clear, shotKeyState keeps its previous value.
					switchZoomModeKeyState = false;
					zoomModeState = Const.ZOOM_MODE_NULL;//灵敏变倍模式
				}
			break;

		case Const.MSG_GIMBAL_REBACK_CMD_STATE_ID:
			// Bit 4 goes to funtionKeyState and bit 5 to shotKeyState; for example, 0x30 sets both
			// to 1.
			funtionKeyState = (byte)((buffer[0]&0x10)>>4);
			shotKeyState = (byte)((buffer[0]&0x20)>>5);
			break;
			default:
				break;
		}
	}
	
	public void parseMsgIdHandle(){
		switch (runId){
		case Const.MSG_GIMBAL_REBACK_SYSTEM_TIME:
			// Builds a little-endian 32-bit int from payload bytes 0–3. The != 0 tests only skip
			// ORing in zero bytes.
			int time=buffer[0]&0xff;
			if(((buffer[1]&0xff)<<8)!=0){
				time|=((buffer[1]&0xff)<<8);
			}
			if(((buffer[2]&0xff)<<16)!=0){
				time|=((buffer[2]&0xff)<<16);
			}
			if(((buffer[3]&0xff)<<24)!=0){
				time|=((buffer[3]&0xff)<<24);
			}
			// Divided by 1000 before formatting: bytes E8 03 00 00 give 1000, then 1, then
			// "00:01". If byte 3 has its top bit set, the value is negative and formats as
			// "00:00".
			time=time/1000;
			gimbal_run_time_str=secToTime(time);
			break;

		/**********云台状态*********/
		case Const.MSG_GIMBAL_REBACK_CMD_STATE_ID:
            gimbalState=buffer[0];
			break;
		case Const.MSG_GIMBAL_REBACK_CMD_PHOTO_DATA:
			shotButtonState=buffer[0];
			break;
		case Const.MSG_GIMBAL_REBACK_CMD_READ_ID:
			read_param_flag=true;
			// Five little-endian signed shorts from payload bytes 0–9; for example, 0x2C 0x01
			// gives 300.
			read_gimbal_param[0]=(short)(((buffer[1]&0xff)<<8)|(buffer[0]&0xff));

			read_gimbal_param[1]= (short) (((buffer[3]&0xff)<<8)|(buffer[2]&0xff));

			read_gimbal_param[2]=(short) (((buffer[5]&0xff)<<8)|(buffer[4]&0xff));

			read_gimbal_param[3]=(short) (((buffer[7]&0xff)<<8)|(buffer[6]&0xff));

			read_gimbal_param[4]=(short) (((buffer[9]&0xff)<<8)|(buffer[8]&0xff));


			gimbalVigor=read_gimbal_param[0];

			gimbalTrackDead=read_gimbal_param[1];
			gimbalTrackSpeed=read_gimbal_param[2];
			gimbalRotateSpeed=read_gimbal_param[3];
			gimbalPower=read_gimbal_param[4];
			Log.i(TAG,LogHelper.byteArray2String(buffer));
			Log.i(TAG,"vigor: "+ gimbalVigor + " track dead: " + gimbalTrackDead + " track speed: " + gimbalTrackSpeed + " rotate: " + gimbalRotateSpeed + " power: " + gimbalPower);
			break;
		}
	}
	
	/**
	 * Zero or negative gives "00:00", and 125 gives "02:05". From 3600 seconds on the format is
	 * h:m:s, so 3725 gives minute 62, then hour 1, minute 2, second 5, which is "01:02:05". From
	 * 360000 seconds, where the hour count exceeds 99, the result is "99:59:59".
	 */
	public static String secToTime(int time) {  
        String timeStr = null;  
        int hour = 0;  
        int minute = 0;  
        int second = 0;  
        if (time <= 0){
            return "00:00";  
        }else {  
            minute = time / 60; 
            if (minute < 60) {  
                second = time % 60;  
                timeStr = unitFormat(minute) + ":" + unitFormat(second);  
            } else{  
                hour = minute / 60;  
                if (hour > 99)
                    return "99:59:59";  
                minute = minute % 60;  
                // The same as time % 60, found by subtracting the whole hours and minutes.
                second = time - hour * 3600 - minute * 60;  
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);  
            }  
        }  
        return timeStr;  
    }
    
    /**
     * Pads 0–9 to two digits; negative numbers and numbers of 10 or more come out unchanged.
     */
    public static String unitFormat(int i){  
        String retStr;  
        if(i>=0 && i<10){  
            retStr="0"+Integer.toString(i);  
        }else{  
            retStr=""+i;  
        }  
        return retStr;  
    }

    /**
     * A null array is ignored. Each byte may wait up to 1 ms for space; when the queue stays full,
     * offer returns false and that byte is dropped.
     */
    public void write (byte[] cmd) {
        if (cmd != null) {
            for (byte b : cmd) {
                try {
                    gimbalCmdQueue.offer(b, 1, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
