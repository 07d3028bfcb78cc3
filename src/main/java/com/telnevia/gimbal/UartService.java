package com.telnevia.gimbal;

public class UartService {
	public boolean connect(String address) { return false; }
	public void disconnect() {}
	public void writeRXCharacteristic(byte[] value) {}
}
