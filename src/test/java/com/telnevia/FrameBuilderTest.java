/*
 * Checks that gimbalCmdStream builds frames its own parser accepts, and that SendCmdToGimbal
 * builds the same bytes. One parser instance reads all the frames in turn, so after each accepted
 * or refused frame it must be ready for the next. A frame is its payload plus 7 bytes, with the
 * class at index 2, the id at 3, the length at 4 and the payload from 5. The second test turns
 * remoteDataStream stick readings into joystick frames.
 */
package com.telnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telnevia.gimbalCmd.SendCmdToGimbal;
import com.telnevia.gimbalCmd.gimbalCmdStream;
import com.telnevia.gimbalCmd.remoteDataStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

@RunWith(GimbalTestRunner.class)
public class FrameBuilderTest {
	/** Feeds the frame to the parser; returns how many bytes completed a frame, which must be the last. */
	private static int parse(gimbalCmdStream parser, byte[] frame) {
		int ok = 0;
		for (int i = 0; i < frame.length; i++) {
			if (parser.runParse(frame[i])) {
				// A frame completing early would mean the parser found a shorter frame inside this
				// one.
				assertEquals(frame.length - 1, i);
				ok++;
			}
		}
		return ok;
	}

	@Test
	public void builtFramesParseAndBadCrcIsRefused() {
		gimbalCmdStream builder = new gimbalCmdStream();
		gimbalCmdStream parser = new gimbalCmdStream();
		// Payload sizes are 0 to 4 and 200, the last one built by SendCmdToGimbal, all read by the
		// one shared parser.
		byte[][] frames = {
				builder.sendToGimbalCmd((byte) 5, (byte) 0x21),
				builder.sendToGimbalCmd((byte) 0, (byte) 0x40, (byte) 0x04),
				builder.sendToGimbalCmd((byte) 0, (byte) 0x40, (byte) 0x05, (byte) 0x02),
				builder.sendToGimbalCmd((byte) 1, (byte) 0x43, (byte) 0x00, (byte) 0xB5, (byte) 0x62),
				builder.sendToGimbalCmd((byte) 2, (byte) 0x08, (byte) 0x1B, (byte) 0, (byte) 0x90, (byte) 0x81),
				SendCmdToGimbal.sendCmdToGimbal((byte) 3, (byte) 0x50, new byte[200]) };
		for (byte[] frame : frames) {
			assertEquals(1, parse(parser, frame));
			int len = frame[4] & 0xFF;
			assertEquals(frame.length, len + 7);
			assertEquals(frame[2], parser.runClass);
			assertEquals(frame[3], parser.runId);
			// Only the first len bytes of parser.buffer are compared; anything after them is
			// ignored.
			assertArrayEquals(Arrays.copyOfRange(frame, 5, 5 + len), Arrays.copyOf(parser.buffer, len));
		}
		assertArrayEquals(SendCmdToGimbal.sendCmdToGimbal((byte) 5, (byte) 0x21), frames[0]);
		// The short-id form with a trailing 11 must give the same bytes as SendCmdToGimbal's
		// short-id form.
		assertArrayEquals(SendCmdToGimbal.sendCmdToGimbal((byte) 1, (short) 0x0302, new byte[] {9, 8, 7}),
				builder.sendToGimbalCmd((byte) 1, (short) 0x0302, new byte[] {9, 8, 7}, 11));

		// Corrupting the last byte and then the one before it hits each CRC byte in turn; a good
		// frame after each refusal shows that a bad frame leaves the parser ready.
		byte[] bad = frames[2].clone();
		bad[bad.length - 1] ^= 0x01;
		assertEquals(0, parse(parser, bad));
		assertEquals(1, parse(parser, frames[2]));
		// Restores the last byte before corrupting the second-to-last, so only one byte is wrong
		// at a time.
		bad[bad.length - 1] ^= 0x01;
		bad[bad.length - 2] ^= 0x01;
		assertEquals(0, parse(parser, bad));
		assertEquals(1, parse(parser, frames[1]));
	}

	@Test
	public void stickPositionGivesJoystickFrame() throws Exception {
		remoteDataStream remote = new remoteDataStream();
		// right: yaw at 1.5 x speed in the first slot; up: pitch, negated, in the second; a gap: nothing
		byte[] right = remote.remoteDataHandle(0, 10, 100);
		assertArrayEquals(SendCmdToGimbal.makeJoystickCmd((short) 150, (short) 0), right);
		// A fresh parser accepts the built joystick frame whole.
		assertEquals(1, parse(new gimbalCmdStream(), right));
		assertArrayEquals(SendCmdToGimbal.makeJoystickCmd((short) 0, (short) -150), remote.remoteDataHandle(0, 90, 100));
		assertArrayEquals(SendCmdToGimbal.makeJoystickCmd((short) 0, (short) 0), remote.remoteDataHandle(0, 45, 100));
	}
}
