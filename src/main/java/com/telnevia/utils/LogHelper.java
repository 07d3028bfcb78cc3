/*
 * Appends one line per call to a text file in the given directory: a timestamp, the direction, a
 * running count for that direction, and the data in uppercase hex. The constructor creates the
 * directory and opens the writer in append mode, and log writes only while that writer exists.
 * stop flushes, closes and drops the writer, after which log does nothing. log and stop are
 * synchronized, so lines from several threads don't interleave.
 */
package com.telnevia.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes hex dumps of sent ("S") and received ("R") data to a file named after the minute the
 * instance was created in.
 */
public class LogHelper {
	private String logFilePath;
	private String logFileName;
	private BufferedWriter logWriter;
	private long sendCount;
	private long recvCount;
	public LogHelper(String path) {
		logFilePath = path;
		init();
		Log.e("Log",logFilePath+"  "+logFileName);
	}
	
	private void init() {
		// An empty path opens no file, so every log call is a no-op.
		if(!logFilePath.isEmpty()) {
			File f = new File(logFilePath);
			if(!f.exists()) {
				f.mkdirs();
			}
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
			// The name has minute precision. Two helpers created in the same minute share a file,
			// and both append to it.
			String fileName = f.getAbsolutePath()+File.separator+df.format(new Date());
			
			logFileName = fileName +"_log.txt";
			
			try {
				logWriter = new BufferedWriter(new FileWriter(logFileName, true));
			}catch (IOException e) {
				e.printStackTrace();
				logWriter = null;
			}	
		}
	}
	
	public synchronized void log (String dir,int block_number,byte[] data) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if(logWriter != null) {
			long count = 0;
			// Directions other than "S" and "R" are logged with count 0 and advance neither
			// counter.
			if(dir.equals("S")) {
				sendCount ++;
				count = sendCount;
			}else if(dir.equals("R")) {
				recvCount ++;
				count = recvCount;
			}
			String dataString = "";
			for(byte d:data) {
				dataString += String.format("%02X", d);
			}
			String logMessage = null;
			// A block_number of -1 drops the block field; the third "S" call with block 7 and
			// bytes {0x0A, 0xFF} writes [time]-[S]-[0000000003]-[block_number: 00007], a tab, then
			// 0AFF.
			if(block_number == -1) {
				logMessage = String.format("[%s]-[%s]-[%010d]\t%s", sdf.format(new Date()),dir,count,dataString);
			}else {
				logMessage = String.format("[%s]-[%s]-[%010d]-[block_number: %05d]\t%s", sdf.format(new Date()),dir,count,block_number,dataString);
			}
			try {
				logWriter.write(logMessage);
				// Lines stay in the BufferedWriter's buffer until it fills or stop flushes it.
				logWriter.write("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void stop() {
		if(logWriter != null) {
			try {
				logWriter.flush();
				logWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				logWriter = null;
			}
		}
	}
	
	public static String byteArray2String(byte[] bs) {
		String ret = "";
		for(byte b : bs) {
			ret += String.format("%02X", b);
		}
		
		return ret;
	}
}
