/*
 * Checks LogHelper's files in a temporary folder. The file name must match its pattern, with one
 * line per call holding a timestamp, the direction tag, a ten-digit counter kept per direction, an
 * optional five-digit block number, and the bytes in hex. Two helpers started in the same minute
 * must both keep their lines. stop must wait for a line that another thread is still writing.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnevia.utils.LogHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(GimbalTestRunner.class)
public class LogHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesCountEachDirectionWithAndWithoutBlock() throws Exception {
		File dir = new File(tmp.getRoot(), "logs");
		LogHelper log = new LogHelper(dir.getPath());
		// A block of -1 prints no block_number field.
		log.log("S", -1, new byte[] {0x55, (byte) 0xAA});
		// R's counter starts at 1 on its own; S's second call gets 2, and block 7 is padded to
		// 00007.
		log.log("R", 7, new byte[] {(byte) 0xB5, 0x5B, 0x07});
		log.log("S", 12345, new byte[] {0x01});
		log.stop();

		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// Names are only precise to the minute, so two helpers in one minute could share a name;
		// the second test covers that case.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d_log\\.txt"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		String time = "\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\]";
		assertEquals(3, lines.size());
		// Bytes are printed as uppercase hex with no separators, after a tab.
		assertTrue(lines.get(0), lines.get(0).matches(time + "-\\[S\\]-\\[0000000001\\]\t55AA"));
		assertTrue(lines.get(1), lines.get(1).matches(time + "-\\[R\\]-\\[0000000001\\]-\\[block_number: 00007\\]\tB55B07"));
		assertTrue(lines.get(2), lines.get(2).matches(time + "-\\[S\\]-\\[0000000002\\]-\\[block_number: 12345\\]\t01"));
	}

	@Test
	public void twoHelpersInOneMinuteKeepBothLines() throws Exception {
		File dir = new File(tmp.getRoot(), "logs");
		LogHelper first = new LogHelper(dir.getPath());
		first.log("S", -1, new byte[] {0x01});
		LogHelper second = new LogHelper(dir.getPath());
		second.log("S", -1, new byte[] {0x02});
		// Both helpers are stopped after both have written; their lines may be in one file or two,
		// so they are counted over the whole directory.
		first.stop();
		second.stop();
		int lines = 0;
		for (File f : dir.listFiles()) {
			lines += Files.readAllLines(f.toPath()).size();
		}
		assertEquals(2, lines);
	}

	@Test
	public void stopWhileAnotherThreadLogsWaitsForTheLine() throws Exception {
		File dir = new File(tmp.getRoot(), "logs");
		LogHelper log = new LogHelper(dir.getPath());
		Throwable[] thrown = new Throwable[1];
		Thread writer = new Thread(() -> {
			try {
				// 8192 zero bytes make a long line, so the writer is likely still inside log when
				// stop is called.
				log.log("S", 0, new byte[8192]);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		writer.start();
		// Spins until the writer's stack shows it inside LogHelper.log, or until the writer has
		// ended.
		while (writer.isAlive() && !Arrays.toString(writer.getStackTrace()).contains("LogHelper.log(")) {
			Thread.yield();
		}
		log.stop();
		writer.join();
		// The writer must finish without throwing, and its whole line must be in the file.
		assertNull(thrown[0]);
		assertEquals(1, Files.readAllLines(dir.listFiles()[0].toPath()).size());
	}
}
