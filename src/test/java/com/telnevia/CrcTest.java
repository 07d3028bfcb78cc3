/*
 * Checks the gimbal CRC-16 and the frame parser that uses it. gimbalCRC is compared with the
 * XMODEM check value, and its table and running forms with the whole-buffer form. Frames built by
 * SendCmdToGimbal go byte by byte into ParseGimbalCmdUtil: whole, with each byte corrupted, and as
 * a corrupted frame followed by a good one. Parsing leaves static key state behind, so it is reset
 * after each test.
 */
package com.telnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telnevia.gimbalCmd.ParseGimbalCmdUtil;
import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.gimbalCmd.gimbalCRC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GimbalTestRunner.class)
public class CrcTest {
	@After
	public void releaseKeys() {
		// a parsed joystick frame (class 0 id 0x10) reads as keys pressed: put them back
		ParseGimbalCmdUtil.shotKeyState = 0;
		ParseGimbalCmdUtil.funtionKeyState = 0;
	}

	@Test
	public void xmodemCheckValue() {
		byte[] msg = "123456789".getBytes();
		// 0x31C3 is the standard CRC-16/XMODEM check value for the ASCII digits 1 to 9.
		assertEquals(0x31C3, new gimbalCRC().fyCrc16Massage(msg, msg.length));
	}

	/** Bytes of the frame at which a fresh parser completes a frame. */
	private static String parsed(byte[] frame) {
		// A new parser is made for each call so no state from an earlier frame carries in; the
		// result is the indices where runParse returned true, written as digits in a row.
		ParseGimbalCmdUtil parser = new ParseGimbalCmdUtil();
		StringBuilder at = new StringBuilder();
		for (int i = 0; i < frame.length; i++) {
			if (parser.runParse(frame[i])) {
				at.append(i);
			}
		}
		return at.toString();
	}

	@Test
	public void nativeFrameMatchesJavaJoystickFrameAndParses() throws Exception {
		// A negative pitch and a yaw with both bytes set exercise the low-byte-first order of each
		// short in the payload.
		short pitch = -300;
		short yaw = 0x7F80;
		byte[] frame = SendCmdToGimbal.sendCmdToGimbal((byte) 0, (byte) 0x10,
				new byte[] {(byte) 0xFF, (byte) pitch, (byte) (pitch >> 8), (byte) yaw, (byte) (yaw >> 8)});
		assertArrayEquals(SendCmdToGimbal.makeJoystickCmd(pitch, yaw), frame);
		// The 5-byte payload makes a 12-byte frame, so only the last byte, index 11, completes it.
		assertEquals("11", parsed(frame));
		for (int i = 0; i < frame.length; i++) {
			byte[] bad = frame.clone();
			// Flipping bit 6 of any single byte, whether header, length, payload or CRC, must
			// leave the frame unparsed.
			bad[i] ^= 0x40;
			assertEquals("byte " + i, "", parsed(bad));
		}
		// a bad low CRC byte loses only its own frame: a good one after it parses
		byte[] next = SendCmdToGimbal.makeJoystickCmd(yaw, pitch);
		byte[] two = new byte[frame.length + next.length];
		System.arraycopy(frame, 0, two, 0, frame.length);
		System.arraycopy(next, 0, two, frame.length, next.length);
		two[frame.length - 2] ^= 0x40;
		// The second frame is also 12 bytes, so its last byte, at index 23, completes it.
		assertEquals("23", parsed(two));
	}

	@Test
	public void tableAndRunningFormsAgreeWithBitwise() {
		gimbalCRC crc = new gimbalCRC();
		// fyCrcInit runs once, before the table and running forms are used.
		crc.fyCrcInit();
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// Bytes from i*37+11 vary along the buffer, and the lengths 0, 1, 9 and 300 cover
			// empty, single-byte and long input.
			data[i] = (byte) (i * 37 + 11);
		}
		for (int len : new int[] {0, 1, 9, 300}) {
			long expected = crc.fyCrc16Massage(data, len);
			assertEquals(expected, crc.fyCrcTableFast(data, len));
			// Both running CRCs are reset for each length, then fed the same bytes one at a time.
			crc.fyCrcUpdateInit();
			crc.fyCrc16UpdateInit();
			for (int i = 0; i < len; i++) {
				crc.fyCrcUpdate(data[i]);
				crc.fyCrc16Update(data[i]);
			}
			assertEquals(expected, crc.fyCrcUpdateGet());
			assertEquals(expected, crc.fyCrc16UpdateGet());
		}
	}
}
