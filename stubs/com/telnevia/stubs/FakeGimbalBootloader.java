package com.telnevia.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the gimbal's boot loader, the part of the gimbal that takes a firmware update over
 * the same link: FakeGimbal hands it every byte the app writes. It reads 55 AA commands (class 1:
 * one length byte; class 0: two length bytes, then a two-byte packet id) and B5 5B file blocks
 * (block number, 16 bytes, 8-bit sum). It answers the link (id 0x01) with its firmware version,
 * takes the file info (id 0x02: length, pages, CRC), acks each block {block, 0 ok / 1 bad sum},
 * checks each page's CRC (id 0x03, answer {page lo, page hi, 0 ok / 1 bad}) and keeps the pages;
 * after the final command (id 0x04) it checks the whole file's CRC, holds the new image and from
 * then on reports the image's version. An image carries its version in its first two bytes,
 * little-endian (FakeUpdateServer reads it there too). Its CRC is FakeGimbal.crc.
 */
public class FakeGimbalBootloader {
	private static final int PAGE_SIZE = 1024, BLOCK_LEN = 16;

	private final FakeGimbal gimbal;
	public volatile int version = 0x0100;
	/** The image flashed last, FILE_LEN bytes; null until one is. */
	public volatile byte[] image;
	/** Every file block received, as page * 64 + block, in order. */
	public final List<Integer> blocks = Collections.synchronizedList(new ArrayList<Integer>());
	/** This block (page * 64 + block) is refused once, as if its sum were wrong. */
	public volatile int refuseBlockOnce = -1;

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final byte[] page = new byte[PAGE_SIZE];
	private byte[] pages;
	private int fileLen, pageNum, fileCrc, pageNow;

	FakeGimbalBootloader(FakeGimbal gimbal) {
		this.gimbal = gimbal;
	}

	public static int versionOf(byte[] image) {
		return (image[0] & 0xff) | (image[1] & 0xff) << 8;
	}

	void received(byte b) {
		int n = frame.size();
		byte first = n > 0 ? frame.toByteArray()[0] : 0;
		if (n == 0 && b != 0x55 && b != (byte) 0xB5 || n == 1 && b != (first == 0x55 ? (byte) 0xAA : 0x5B)) {
			frame.reset();
			if (n == 1) {
				received(b);
			}
			return;
		}
		frame.write(b);
		byte[] f = frame.toByteArray();
		int length = f[0] == (byte) 0xB5 ? 4 + BLOCK_LEN
				: f.length < 5 ? -1 : f[2] == 1 ? 7 + (f[4] & 0xff)
				: f.length < 6 ? -1 : 10 + le16(f, 4);
		if (f.length == length) {
			frame.reset();
			handle(f);
		}
	}

	private void handle(byte[] f) {
		if (f[0] == (byte) 0xB5) {
			int sum = 0;
			for (int i = 0; i < f.length - 1; i++) {
				sum += f[i];
			}
			int block = f[2] & 0xff;
			boolean ok = (sum & 0xff) == (f[f.length - 1] & 0xff) && block < PAGE_SIZE / BLOCK_LEN;
			blocks.add(pageNow * 64 + block);
			if (ok && pageNow * 64 + block == refuseBlockOnce) {
				refuseBlockOnce = -1;
				ok = false;
			}
			if (ok) {
				System.arraycopy(f, 3, page, block * BLOCK_LEN, BLOCK_LEN);
			}
			byte[] ack = {(byte) 0xB5, 0x5B, (byte) block, (byte) (ok ? 0 : 1), 0};
			ack[4] = (byte) (0xB5 + 0x5B + ack[2] + ack[3]);
			gimbal.notifyApp(ack);
			return;
		}
		int crc = FakeGimbal.crc(f, 2, f.length - 4);
		if (le16(f, f.length - 2) != crc) {
			return;
		}
		int cls = f[2], id = f[3];
		if (cls == 1 && id == 0x01) {
			reply(1, 0x01, FakeGimbal.le((short) version));
		} else if (cls == 1 && id == 0x02) {
			fileLen = le16(f, 5) | le16(f, 7) << 16;
			pageNum = le16(f, 9);
			fileCrc = le16(f, 11);
			pages = new byte[pageNum * PAGE_SIZE];
			pageNow = 0;
			reply(1, 0x02, (byte) 0);
		} else if (cls == 0 && id == 0x03) {
			int pageId = le16(f, 6);
			// a page already written (its answer was lost) is answered as written
			boolean ok = pageId < pageNow || pageId == pageNow && pageNow < pageNum
					&& FakeGimbal.crc(page, 0, PAGE_SIZE) == le16(f, 8);
			if (ok && pageId == pageNow) {
				System.arraycopy(page, 0, pages, pageNow++ * PAGE_SIZE, PAGE_SIZE);
			}
			reply(0, 0x03, (byte) pageId, (byte) (pageId >> 8), (byte) (ok ? 0 : 1));
		} else if (cls == 1 && id == 0x04) {
			boolean ok = pages != null && pageNow == pageNum && FakeGimbal.crc(pages, 0, fileLen) == fileCrc;
			if (ok) {
				image = Arrays.copyOf(pages, fileLen);
				version = versionOf(image);
			}
			reply(1, 0x04, (byte) (ok ? 0 : 1));
		}
	}

	private void reply(int cls, int id, byte... payload) {
		gimbal.notifyApp(frame(cls, id, payload));
	}

	/** A 55 AA frame as the gimbal sends it: class, id, length (2 bytes), payload, CRC low, high. */
	public static byte[] frame(int cls, int id, byte... payload) {
		byte[] f = new byte[payload.length + 8];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) cls;
		f[3] = (byte) id;
		f[4] = (byte) payload.length;
		f[5] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, f, 6, payload.length);
		int crc = FakeGimbal.crc(f, 2, payload.length + 4);
		f[f.length - 2] = (byte) crc;
		f[f.length - 1] = (byte) (crc >> 8);
		return f;
	}

	private static int le16(byte[] f, int i) {
		return (f[i] & 0xff) | (f[i + 1] & 0xff) << 8;
	}
}
