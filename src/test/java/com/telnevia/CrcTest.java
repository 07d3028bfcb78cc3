package com.telnevia;

import static org.junit.Assert.assertEquals;

import com.telnevia.gimbalCmd.gimbalCRC;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GimbalTestRunner.class)
public class CrcTest {
	@Test
	public void xmodemCheckValue() {
		byte[] msg = "123456789".getBytes();
		assertEquals(0x31C3, new gimbalCRC().fyCrc16Massage(msg, msg.length));
	}
}
