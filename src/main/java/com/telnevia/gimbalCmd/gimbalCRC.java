/*
 * Java entry points for CRC routines in the native library "crc", which is loaded when the class
 * is first initialised. The parser drives the 16-bit trio in order: fyCrc16UpdateInit, then
 * fyCrc16Update for each byte, then fyCrc16UpdateGet.
 */
package com.telnevia.gimbalCmd;

public class gimbalCRC {
	
	static{
		System.loadLibrary("crc");
	}
	
	public native void fyCrcInit();
	public native void fyCrcUpdateInit();
	public native void fyCrcUpdate(byte data);
    public native long fyCrcUpdateGet();
    public native long fyCrcTableFast(byte[] msg, long len);
    public native void fyCrc16UpdateInit();
    public native void fyCrc16Update(byte data);
    public native long fyCrc16UpdateGet();
    public native long fyCrc16Massage(byte[] msg,long len);
    
    public native String stringFromJNI();
}
