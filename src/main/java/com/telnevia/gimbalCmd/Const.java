/*
 * Byte codes and related values for the gimbal frame protocol. The class and ID bytes here are
 * what SendCmdToGimbal writes and what ParseGimbalCmdUtil matches against. There are also payload
 * option values, zoom mode codes, a 1080×1920 base size, broadcast strings and two small helpers.
 * Some values repeat under different names, for example 0x50 and 0x10, so the class byte has to be
 * known before an ID can be read.
 */
package com.telnevia.gimbalCmd;

public class Const {
	/**** 广播传输信息标志      *******/
	public static final String UART_HID = "telnevia.bluetooth.HID";
	public static final String UART_MODE = "telnevia.bluetooth.UART";
	public static final String EXTRA_MODE = "telnevia.bluetooth.mode";
	
	/**** 应用层发送给云台     *****/
	public static final byte MSG_APP_SEND_TO_GIMBAL_CLASS    				= 0x00;
	
	/**
	 * Shares 0x00 with MSG_APP_SEND_TO_GIMBAL_CLASS, so the parser sends both to
	 * parseMsgControlHandle.
	 */
	public static final byte MSG_KEYBOARD_CMD_CLASS       					= 0x00;
	
// Class 0 command
	public static final byte MSG_APP_CHANGE_WORK_MODE_ID          	= 0x40;
	/**
	 * ID bytes for class 0 frames; the payload values for IDs 0x04 and 0x05 follow.
	 */
	public static final byte MSG_APP_CHANGE_WORK_PAYLIOAD 	      		= 0x04;
	public static final byte MSG_APP_CHANGE_USE_PAYLIOAD          	= 0x05;
	public static final byte MSG_APP_READ_PARAM             				= 0x50;
	public static final byte MSG_APP_READ_POWER_PAYLIOAD					= 0x07;
	
	//ID 0X04 SetUPUse
	public static final byte MSG_APP_CHANGE_WORK_PAYLIOAD_LOCK 			= 0x00;
	public static final byte MSG_APP_CHANGE_WORK_PAYLIOAD_YAW_TRACK = 0x01;
	//ID 0X05 SetUseEn
	public static final byte MSG_APP_CHANGE_USE_PAYLIOAD_DORMANT  	= 0x00;
	public static final byte MSG_APP_CHANGE_USE_PAYLIOAD_INVERT     = 0x01;
	public static final byte MSG_APP_CHANGE_WORK_PAYLIOAD_YAW_PITCH_TRACK = 0x03;
	public static final byte MSG_APP_CHANGE_USE_PAYLIOAD_RESET      = 0x02;
	
	//ID 0X50 Read Param
	public static final byte MSG_APP_READ_PARAM_MASTER         			= 0x00;
	public static final byte MSG_APP_READ_PARAM_SLAVE1  	   				= 0x01;
	public static final byte MSG_APP_READ_PARAM_SLAVE2      				= 0x02;
	
	
	/**** 云台传送给应用层     *****/
	public static final byte MSG_GIMBAL_REBACK_CMD_CLASS                    = 0x03;
	 
	/**
	 * The parser only handles this ID when the class byte is 0, because it dispatches on class
	 * before ID.
	 */
	public static final byte MSG_GIMBAL_REBACK_CMD_MEDIA_CONTROL 			  = 0x44;
	/**
	 * The cast is needed because 0x80 is outside the signed byte range; the stored value is -128.
	 */
	public static final byte MSG_GIMBAL_REBACK_SYSTEM_TIME    				      = (byte)0x80;
	public static final byte MSG_GIMBAL_REBACK_CMD_STATE_ID                 = 0x10;
	public static final byte MSG_GIMBAL_REBACK_CMD_SETTING_DATA             = 0x06;
	public static final byte MSG_GIMBAL_REBACK_CMD_PHOTO_DATA               = 0x43;
	/**
	 * Reply to a read request. The parser takes its first ten payload bytes as five little-endian
	 * shorts.
	 */
	public static final byte MSG_GIMBAL_REBACK_CMD_READ_ID                  = 0x50;	
	
	public static final byte MSG_GIMBAL_STATE_LOCK_MODE 		   = 0x00;
	public static final byte MSG_GIMBAL_STATE_YAW_TRACK_MODE   = 0x01;
	public static final byte MSG_GIMBAL_STATE_DORMANT_MODE     = 0x06;
	public static final byte MSG_GIMBAL_STATE_YAW_PITCH_MODE      = (byte) 0x03;
	
	/**
	 * Codes stored in ParseGimbalCmdUtil.zoomModeState: NULL when bit 7 or bit 6 of the
	 * media-control byte is clear, and OUT or IN from bit 5.
	 */
	public static final int ZOOM_MODE_NULL = 0;
	public static final int ZOOM_MODE_OUT = 1;
	public static final int ZOOM_MODE_IN = 2;
	
	
	public static final int base_width=1080;
	public static final int base_height=1920;
	
	/**
	 * Gives 0xDD78 for 1 and 0xFFC800 for 2. Any other n, including 0 and negatives, gives
	 * 0xA62A87. None of the results sets the top byte.
	 */
	public static int getColor(int n){
		if(n==1)
			return 0xDD78;
		else if(n==2)
			return 0xFFC800;
		else
			return 0xA62A87;
	}
	
	/**
	 * Any non-zero value, negative included, counts as an alert.
	 */
	public static boolean isAlert(int notify) {
		return (notify!=0);
	}
	
}
