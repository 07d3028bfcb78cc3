/*
 * Reads single values from the app's private SharedPreferences file "uuid", one key per getter.
 * Every getter swallows any exception and returns its default instead: null for strings, 0 for the
 * light switch and "101" for the network type. Nothing here writes these keys.
 */
package com.telnevia.utils;

import android.content.Context;

public class LocalShareInfo {
	public static String getSessionId(Context context){
		String sessionid = null;
		try {
			sessionid = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("sessionid", null);			
		} catch (Exception e) {
		}		
		return sessionid;
	}
	public static int getLightSwitch(Context context){
		int lightSwitch = 0;
		try {
			// A value stored under another type throws ClassCastException, which is caught here,
			// so 0 is returned.
			lightSwitch = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getInt("lightswitch", 0);			
		} catch (Exception e) {
		}		
		return lightSwitch;
	}
	public static String getInitInstall(Context context){
		String hasinstall = null;
		try {
			hasinstall = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("hasinstall", null);			
		} catch (Exception e) {
		}		
		return hasinstall;
	}
	public static String getMobile(Context context){
		String phone = null;
		try {
			phone = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("phone", null);			
		} catch (Exception e) {
		}		
		return phone;
	}
	public static String getPassword(Context context){
		String password = null;
		try {
			password = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("psw", null);			
		} catch (Exception e) {
		}		
		return password;
	}
	public static String getLongitude(Context context){
		String longitude = null;
		try {
			longitude = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("longitude", null);			
		} catch (Exception e) {
		}		
		return longitude;
	}
	public static String getLatitude(Context context){
		String latitude = null;
		try {
			latitude = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("latitude", null);			
		} catch (Exception e) {
		}		
		return latitude;
	}
	public static String getBluetoothMac(Context context){
		String btMac = null;
		try {
			btMac = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("bluetooth_mac", null);		
			// When the key is absent, toUpperCase on null throws and the catch returns null.
			btMac = btMac.toUpperCase();
		} catch (Exception e) {
		}		
		return btMac;
	}
	public static String getNetworkType(Context context){
		String networkType = "101";
		try {
			networkType = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString("networktype", "101");		
			// A stored value is upper-cased, and the default "101" comes back unchanged.
			networkType = networkType.toUpperCase();
		} catch (Exception e) {
		}		
		return networkType;
	}
	public static String getHintInfo(Context context,String hintInfo){
		String hintInfo0 = null;
		try {
			// The argument is the key itself, so any string entry in "uuid" can be read; a missing
			// key or a non-string value gives null.
			hintInfo0 = context.getSharedPreferences("uuid", Context.MODE_PRIVATE).getString(hintInfo, null);		
		} catch (Exception e) {
		}		
		return hintInfo0;
	}
}
