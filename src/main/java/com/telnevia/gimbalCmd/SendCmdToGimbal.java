/*
 * Builds outgoing gimbal frames. Each frame is 0xA5 0x5A, class, ID, payload length and payload,
 * then a 16-bit CRC, low byte first. The sendCmdToGimbal overloads compute the CRC with the native
 * fyCrc16Massage over everything between the sync bytes and the CRC. One overload takes a payload,
 * one sends no payload, and one takes a 16-bit ID written as two little-endian bytes.
 * makeJoystickCmd builds a fixed 12-byte frame and computes its CRC in Java with doCRC.
 */
package com.telnevia.gimbalCmd;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SendCmdToGimbal{
	private static final byte SYNC1=(byte)0xA5;
	private static final byte SYNC2=(byte)0x5A;
	
	public static gimbalCRC fy_crc=new gimbalCRC();
	
	public static byte [] sendCmdToGimbal(byte cmd0 ,byte cmd1,byte [] payLoad){
		// The 7 extra bytes are 2 sync, class, ID, length and 2 CRC, so a 3-byte payload gives a
		// 10-byte frame. The length byte is a cast, so payloads longer than 255 bytes wrap.
		byte [] sendCmd=new byte[payLoad.length+7];
		sendCmd[0]=SYNC1;
		sendCmd[1]=SYNC2;
		sendCmd[2]=cmd0;
		sendCmd[3]=cmd1;
		sendCmd[4]=(byte)(payLoad.length);
		System.arraycopy(payLoad, 0, sendCmd, 5, payLoad.length);
		// Dropping 4 bytes removes the two sync and two CRC bytes, leaving indices 2 to length-3.
		byte [] mcrc = new byte[sendCmd.length-4];
		System.arraycopy(sendCmd, 2, mcrc, 0, mcrc.length);
		short crcRes=(short)fy_crc.fyCrc16Massage(mcrc,mcrc.length);
		byte crcA=(byte)(crcRes&0xff);
		byte crcB=(byte)((crcRes>>8)&0xff);
		sendCmd[sendCmd.length-2]= crcA;
		sendCmd[sendCmd.length-1]=crcB;
		return sendCmd;
	}
	
	public static byte [] sendCmdToGimbal(byte cmd0 ,byte cmd1){
		byte [] sendCmd=new byte[7];
		sendCmd[0]=SYNC1;
		sendCmd[1]=SYNC2;
		sendCmd[2]=cmd0;
		sendCmd[3]=cmd1;
		sendCmd[4]=(byte)(0);
		byte [] mcrc = new byte[sendCmd.length-4];
		System.arraycopy(sendCmd, 2, mcrc, 0, mcrc.length);
		short crcRes=(short)fy_crc.fyCrc16Massage(mcrc,mcrc.length);
		byte crcA=(byte)(crcRes&0xff);
		byte crcB=(byte)((crcRes>>8)&0xff);
		sendCmd[5]= crcA;
		sendCmd[6]=crcB;
		return sendCmd;
	}
	
	/**
	 * The ID takes two bytes, low then high (0x1234 is written as 0x34 0x12), so the frame is 8
	 * bytes longer than the payload and the length moves to index 5.
	 */
	public static byte [] sendCmdToGimbal(byte cmd0 ,short cmd1,byte [] payLoad){
		byte [] sendCmd=new byte[payLoad.length+8];
		sendCmd[0]=SYNC1;
		sendCmd[1]=SYNC2;
		sendCmd[2]=cmd0;
		sendCmd[3]=(byte)(cmd1&0xff);
		sendCmd[4]=(byte)((cmd1>>8)&0xff);
		sendCmd[5]=(byte)(payLoad.length);
		System.arraycopy(payLoad, 0, sendCmd, 6, payLoad.length);
		// Here the CRC covers the class, both ID bytes, the length and the payload.
		byte [] mcrc = new byte[sendCmd.length-4];
		System.arraycopy(sendCmd, 2, mcrc, 0, mcrc.length);
		short crcRes=(short)fy_crc.fyCrc16Massage(mcrc,mcrc.length);
		byte crcA=(byte)(crcRes&0xff);
		byte crcB=(byte)((crcRes>>8)&0xff);
		sendCmd[sendCmd.length-2]= crcA;
		sendCmd[sendCmd.length-1]=crcB;
		return sendCmd;
	}


	/**
	 * Byte 2 (class) stays 0, the ID is 0x10 and the length is 5. The payload is 0xFF followed by
	 * pitch and yaw. The 10 bytes written fill res[0..9], leaving res[10] and res[11] for the CRC.
	 */
	public static byte[] makeJoystickCmd(short pitch, short yaw)throws IOException{
		byte[] res = new byte[12];
		byte[] bytes = new byte[6];
		//sync
		bytes[0] = (byte)0xA5;
		bytes[1] = (byte)0x5A;
		bytes[3] = (byte)0x10;
		bytes[4] = (byte)0x05;

		bytes[5] = (byte)0xFF;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(bos));
		dos.write(bytes);
		// DataOutputStream writes shorts big-endian, so the swaps below make them little-endian:
		// pitch 0x0102 ends up as dest[6]=0x02 and dest[7]=0x01.
		dos.writeShort(pitch);
		dos.writeShort(yaw);
		dos.flush();
		byte[] dest = bos.toByteArray();
		dos.close();


		//exchange the lowbyte and highbyte of pitch position
		byte ex_temp = dest[6];
		dest[6] = dest[7];
		dest[7] = ex_temp;
		//exchange the lowbyte and highbyte of yaw position
		ex_temp = dest[8];
		dest[8] = dest[9];
		dest[9] = ex_temp;

		System.arraycopy(dest, 0, res, 0, dest.length);


		//crc
		byte[] crc = new byte[res.length-4];
		System.arraycopy(res,2,crc,0,crc.length);
		// The CRC covers res[2..9]: class, ID, length and the five payload bytes.
		short crc_res = doCRC(crc,crc.length);
		res[10] = (byte) (crc_res&0xFF);
		res[11] = (byte) (crc_res>>8&0xFF);
		return res;
	}
	/**
	 * A bitwise CRC-16 with polynomial 0x1021, initial value 0 and no final XOR, taking each byte
	 * most significant bit first. The sign of the short (crc_reg ^ curr) tests their top bits
	 * together. The cast after crc[i]<<8 keeps only the byte's own bits. Empty input returns 0.
	 */
	private static short doCRC(byte[] crc,int len){
		 int i, j;
		 short crc_reg = 0;
		 short curr;
		 for(i = 0; i < len; i++){
			 curr = (short) (crc[i]<<8);
			 for(j = 0; j < 8; j++){
				 if ((short)(crc_reg ^ curr) < 0){
					 crc_reg = (short) ((crc_reg << 1) ^ 0x1021);
				 }else{
					 crc_reg <<= 1;
				 }
				 curr <<= 1;
			 }
		 }
		 return crc_reg;
	 }
}
